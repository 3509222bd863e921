// Stand-in for the UMeng share SDK (not served by any registry): the progress dialog the app hands over.
package com.umeng.socialize;

import android.app.Dialog;

public class Config {
    public static Dialog dialog;
}

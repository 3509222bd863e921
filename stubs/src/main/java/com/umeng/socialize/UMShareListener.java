// Stand-in for the UMeng share SDK (not served by any registry): type of ShareAction.setCallback's
// argument. The app only passes null, so the stand-in calls nothing on it.
package com.umeng.socialize;

public interface UMShareListener {
}

/*
 * Holds bank card entries under info; each InFo carries bank_name, code_name, code_number and
 * cardtype as strings, and ubd_id as an int.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class BankCardBean extends BaseBean {
    public List<InFo> info;
    public class InFo extends BaseBean{
        public String  bank_name;
        public  String  code_name;
        public  String  code_number;
        public  int  ubd_id;
        public String cardtype;
    }

}

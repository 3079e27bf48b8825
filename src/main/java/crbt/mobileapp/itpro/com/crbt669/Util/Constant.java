package crbt.mobileapp.itpro.com.crbt669.Util;

public class Constant {
    //request code for start activity for result
    public static int ARCopyRbt = 10000;
    public static int ARSendGift = 10001;
}

package crbt.mobileapp.itpro.com.crbt669.upload_file;

public class SendHttpRequestTask {
}

package com.dorvinix.android.printservice;

class BasicPrinterInfo {
    String mName;
    String mTagName;
    String mAddr;
    short mPort;

    public BasicPrinterInfo(String name, String addr, short port) {
        mName = name;
        mAddr = addr;
        mPort = port;
        mTagName = String.format("%s@%s", mName, mAddr);
    }

    public BasicPrinterInfo(BasicPrinterInfo src) {
        mName = src.mName;
        mAddr = src.mAddr;
        mPort = src.mPort;
        mTagName = src.mTagName;
    }
}

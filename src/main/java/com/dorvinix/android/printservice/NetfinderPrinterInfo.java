/*
 * Parses a discovery reply packet into a printer's address, network settings, name and
 * description, and turns the result into a BasicPrinterInfo.
 */
package com.dorvinix.android.printservice;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

class NetfinderPrinterInfo {

	public InetAddress mInetAddr;
	public String mName;
	public String mDesc;
	private boolean mDhcp;
	private final byte[] mMacAddr = new byte[6];
	private final byte[] mMask = new byte[4];
	private final byte[] mGateway = new byte[4];

	private static final String TAG = NetfinderPrinterInfo.class.getSimpleName();
	
    private NetfinderPrinterInfo() {}
    
	/**
	 * Returns null unless data has at least 32 bytes and starts with 0x1. Byte 1 equal to 0 sets
	 * mDhcp; bytes 14-19 are the MAC, 20-23 the IPv4 address, 24-27 the mask and 28-31 the
	 * gateway.
	 */
	public static NetfinderPrinterInfo parse(byte[] data) {
		NetfinderPrinterInfo ret = null;
		
		if (data!=null && data.length >= 32 && data[0] == 0x1) {
			ret = new NetfinderPrinterInfo();
			int i;
			ret.mDhcp = data[1] == 0x0;
			for (i=0; i<6; i++) {
				ret.mMacAddr[i] = data[14+i]; 
			}
			byte[] ip = new byte[4];
			for (i=0; i<4; i++) {
				ip[i] = data[20+i];
			}
			try {
				ret.mInetAddr = InetAddress.getByAddress(ip);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return null;
			}
			for (i=0; i<4; i++) {
				ret.mMask[i] = data[24+i];
			}
			for (i=0; i<4; i++) {
				ret.mGateway[i] = data[28+i];
			}
			
			// zero-terminated strings follow: name, then description
			int start = 32, end = 32, cnt = 0;
			// Each zero byte ends a string, so bytes A,B,0,C,0 give mName "AB" and mDesc "C". Text
			// after the last zero and any third string are dropped, and bytes decode with the
			// default charset.
			for (i = start; i < data.length; i++) {
				if (data[i] == 0) {
					switch (cnt) {
					case 0:
						ret.mName = new String(Arrays.copyOfRange(data, start, end));
						break;
					case 1:
						ret.mDesc = new String(Arrays.copyOfRange(data, start, end));
						break;
					}
					start = end + 1;
					end = start;
					cnt++;
				} else {
					end++;
				}
			}
		}
		return ret;
	}

	/**
	 * Two replies are from the same printer when they carry the same address.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof NetfinderPrinterInfo && mInetAddr.equals(((NetfinderPrinterInfo) o).mInetAddr);
	}

	@Override
	public int hashCode() {
		return mInetAddr.hashCode();
	}
	
	/**
	 * Uses the dotted address as host, with the fixed port 9100.
	 */
	public BasicPrinterInfo convert() {
		return new BasicPrinterInfo(mName, mInetAddr.getHostAddress(), (short)9100);
	}
	
}

/*
 * Gathers device statistics by reading Linux proc and sys files, Android StatFs, NetworkInterface
 * and the output of toolbox top. The constructor takes a DbAdapter and fills the static CPU-name
 * and memory fields, and updateMemData refreshes the memory fields later. updateBytes resolves an
 * interface name through getDeviceName, which reads the default route and caches the name in
 * static fields, then stores received and sent megabytes through the DbAdapter. The remaining
 * methods return their results directly: IP address, storage sizes, summed CPU percentage, battery
 * estimate and per-app rows. Failures are logged and leave defaults, earlier values, null or
 * false.
 */
package com.smart.SmartMonitorLite;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.smart.SmartMonitorLite.global.DeviceType;
import com.smart.SmartMonitorLite.global.Global;
import com.smart.SmartMonitorLite.global.Global.BytesType;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

public class DataTool {
	
	private static final boolean DEBUG = false;
	private static final String TAG = "SmartMonitorLite";
	private static final String routeFile = "/proc/net/route";
	private static final String cpuFile = "/proc/cpuinfo";
	private static final String memFile = "/proc/meminfo";
	/**
	 * The interface name goes between sysNetPath and one of the statistics suffixes, so an
	 * interface named wlan0 gives /sys/class/net/wlan0/statistics/rx_bytes.
	 */
	private static final String sysNetPath = "/sys/class/net/";
	private static final String txFile = "/statistics/tx_bytes";
	private static final String rxFile = "/statistics/rx_bytes";
	private DbAdapter mDbAdapter;
	/**
	 * These static fields are shared by every instance and are written only by catchMemInfo.
	 * memTotal and memFreeTotal keep the units of meminfo, and memPercent is the used fraction.
	 */
	static double memTotal = 0;
	static double memFreeTotal = 0;
	static double memPercent = 0;
	/**
	 * Stays null if cpuinfo has no matching line or cannot be read.
	 */
	static String cpuInfo = null;
	/**
	 * Interface caches filled by getDeviceName. Being static, they outlive any one DataTool and
	 * are reused until a refresh is requested.
	 */
	static String wifiInterface = null;
	static String mobileInterface = null;
	
	/**
	 * The adapter is obtained before the reads, so the instance is ready for updateBytes as soon
	 * as construction ends.
	 */
	DataTool(Context context){
		mDbAdapter = MyDbInstance.getDbInstance(context);
		catchCpuInfo();
		catchMemInfo();
	}
	
	protected void updateMemData(){
		catchMemInfo();
	}
	
	/**
	 * The current flag is passed to getDeviceName as needrefresh, so true forces a fresh route
	 * lookup. RX and TX are read in separate try blocks, so a missing TX file still lets the RX
	 * sample be stored.
	 */
	protected void updateBytes(Context context, int devtype, boolean current){
		if (devtype==DeviceType.none){
			Log.i(TAG, "updateBytes: device is none");			
			return;
		}
		String device = getDeviceName(context,devtype,current);
		if (device==null){
			Log.e(TAG,"cannot get device");
			return;
		}
		FileReader rfr = null;
		BufferedReader rbr = null;
		double rxBytes;
		FileReader tfr = null;
		BufferedReader tbr = null;
		double txBytes;
		
		try{
			rfr = new FileReader(sysNetPath+device+rxFile);
			rbr = new BufferedReader(rfr,32);
			// The counter is converted from bytes to megabytes by dividing by 2^20, so 5242880
			// bytes is stored as 5.0, stamped with the current time formatted by Global.tempDate.
			rxBytes = Double.parseDouble(rbr.readLine())/1048576.0;
			mDbAdapter.insertData(devtype,BytesType.RX,rxBytes,Global.tempDate.format(System.currentTimeMillis()));
		}
		catch (FileNotFoundException e){
			Log.e(TAG,e.toString());
		}
		catch (IOException e){
			Log.e(TAG,e.toString());
		}
		finally{
			try{
				if (rbr!=null)
					rbr.close();
			}catch (Exception e){
				Log.e(TAG,e.toString());
			}
			try{
				if (rfr!=null)
					rfr.close();
			}catch (Exception e){
				Log.e(TAG,e.toString());
			}
		}
		try{
			tfr = new FileReader(sysNetPath+device+txFile);
			tbr = new BufferedReader(tfr,32);
			txBytes = Double.parseDouble(tbr.readLine())/1048576.0;
			mDbAdapter.insertData(devtype,BytesType.TX,txBytes,Global.tempDate.format(System.currentTimeMillis()));
		}
		catch (FileNotFoundException e){
			Log.e(TAG,e.toString());
		}
		catch (NumberFormatException e){
			Log.e(TAG,e.toString());
		}
		catch (IOException e){
			Log.e(TAG,e.toString());
		}
		finally{
			try{
				if (tbr!=null)
					tbr.close();
			}catch (Exception e){
				Log.e(TAG,e.toString());
			}
			try{
				if (tfr!=null)
					tfr.close();
			}catch (Exception e){
				Log.e(TAG,e.toString());
			}
		}
	}
	
	/**
	 * Takes the first line starting with Processor or model name. Splitting on a colon followed by
	 * spaces turns "model name\t: X" into "model name\t" and "X", and keeps the second part.
	 */
	private void catchCpuInfo(){
		FileReader fr = null;
		BufferedReader br = null;
		String str;
		try{
			fr = new FileReader(cpuFile);
			br = new BufferedReader(fr,128);
			while ((str=br.readLine())!=null){
				if (str.startsWith("Processor") || str.startsWith("model name")){
					cpuInfo = str.split(": +")[1];
					break;
				}
	        }
		}catch (FileNotFoundException e){
			Log.e(TAG,e.toString());
		}catch (IOException e){
			Log.e(TAG,e.toString());
        }finally{
        	try{
    			if (br!=null)
    				br.close();
    		}catch (Exception e){
    			Log.e(TAG,e.toString());
    		}
    		try{
    			if (fr!=null)
    				fr.close();
    		}catch (Exception e){
    			Log.e(TAG,e.toString());
    		}
        }
	}
	
	private void catchMemInfo(){
		FileReader fr = null;
		BufferedReader br = null;
		String memTotalString;
		String memFreeString;
		String Buffers;
		String Cached;
		try{
			fr = new FileReader(memFile);
			br = new BufferedReader(fr,64);
			// Expects meminfo to start with MemTotal, MemFree, Buffers and Cached, in that order,
			// with the number as the second token; a MemAvailable line after MemFree is skipped.
			memTotalString = br.readLine().split(" +")[1];
			memFreeString = br.readLine().split(" +")[1];
			Buffers = br.readLine();
			Buffers = (Buffers.startsWith("MemAvailable") ? br.readLine() : Buffers).split(" +")[1];
			Cached = br.readLine().split(" +")[1];
			// The static fields are assigned only after all four values are read, so an exception
			// earlier leaves the previous memory figures in place.
			memTotal = Double.parseDouble(memTotalString);
			// Buffers and Cached are counted as free memory. For example, a total of 2000000 with
			// 500000 free, buffered and cached gives memPercent 1 - 0.25 = 0.75.
			memFreeTotal = Double.parseDouble(memFreeString)+Double.parseDouble(Buffers)+Double.parseDouble(Cached);
			memPercent = 1-memFreeTotal/memTotal;
		}catch (FileNotFoundException e){
			Log.e(TAG,e.toString());
		}catch (IOException e){
			Log.e(TAG,e.toString());
        }finally{
        	try{
    			if (br!=null)
    				br.close();
    		}catch (Exception e){
    			Log.e(TAG,e.toString());
    		}
    		try{
    			if (fr!=null)
    				fr.close();
    		}catch (Exception e){
    			Log.e(TAG,e.toString());
    		}
        }
	}
	
	/**
	 * With needrefresh false and a cached name for the type, the cache is returned without
	 * touching the route file. Otherwise the default-route interface is looked up and stored in
	 * the cache field matching the type. WiFi and Mobile get the same lookup; the type only
	 * selects the cache field.
	 */
	protected String getDeviceName(Context context, int devicetype, boolean needrefresh){
		if (devicetype==DeviceType.none){
			Log.i(TAG, "getDeviceName: device type is none");
			return null;
		}
		
		if (!needrefresh){
			if (devicetype==DeviceType.WiFi){
				if (wifiInterface!=null){
					return wifiInterface;
				}
			}
			else if (devicetype==DeviceType.Mobile){
				if (mobileInterface!=null){
					return mobileInterface;
				}
			}
		}

		FileReader fr = null;
		BufferedReader br = null;
		String str;
		String iface = null;
		try{
			fr = new FileReader(routeFile);
			br =new BufferedReader(fr,64);
			// the default route has destination 00000000
			while ((str=br.readLine())!=null){
				// Route lines are tab-separated. iface takes column 0, the interface name, of the
				// first line whose second column, the destination, contains 00000000.
				String[] fields = str.split("\t+");
				// The header line of the route file has Destination in this column, so it never
				// matches and the scan starts at the first real route.
				if (fields[1].contains("00000000")){
					iface = fields[0];
					break;
				}
	        }
			if (iface==null){
				Log.e(TAG,"");
				return null;
			}
			else
				if (devicetype==DeviceType.WiFi)
					wifiInterface = iface;
				else if (devicetype==DeviceType.Mobile)
					mobileInterface = iface;
		}catch (IOException e){
			Log.e(TAG,e.toString());
			// An I/O failure returns null and updates neither cache; the finally block still
			// closes the readers.
			return null;
        }finally{
        	try{
    			if (br!=null)
    				br.close();
    		}catch (Exception e){}
    		try{
    			if (fr!=null)
    				fr.close();
    		}catch (Exception e){
    			Log.e(TAG,e.toString());
    		}
        }
		return iface;
	}
	
	/**
	 * Returns null when no interface qualifies or when enumeration throws.
	 */
	protected String getIpAddress() {
		String sIP = null;
		try{
			Enumeration<NetworkInterface> mEnumeration = NetworkInterface.getNetworkInterfaces();
			// The labeled break leaves both loops at the first address of an interface that is up
			// that is neither loopback nor link-local, IPv4 or IPv6, in the order the interfaces
			// are enumerated.
			loop:while(mEnumeration.hasMoreElements()) { 
				NetworkInterface intf = mEnumeration.nextElement(); 
				Enumeration<InetAddress>  enumIpAddr  = intf.getInetAddresses();
				// Checking isUp in the loop condition skips every address of an interface that is
				// down.
				while (intf.isUp() && enumIpAddr.hasMoreElements()) { 
					InetAddress inetAddress = enumIpAddr.nextElement(); 
					if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
						sIP = inetAddress.getHostAddress();
						break loop;
					}
				} 
			}
		}catch (Exception e) {
			Log.e(TAG, "get IP err", e);
			sIP = null;
		}
		return sIP;
	}


	/**
	 * Each mount is measured with StatFs, and the byte counts are shifted right by 20 to get
	 * megabytes, so a block size of 4096 and 262144 blocks gives 1073741824 bytes, or 1024 MB.
	 */
	protected int[] getStorage(){
		StatFs fs;
		long blocksize;
		long totalBlocks;
		long availableBlocks;
		int total_system = 0;
		int available_system = 0;
		int total_data = 0;
		int available_data = 0;
		int total_sd = 0;
		int available_sd = 0;
		int total_cache = 0;
		int available_cache = 0;

		fs = new StatFs(Environment.getRootDirectory().getPath());
		
		blocksize = fs.getBlockSize();
		totalBlocks = fs.getBlockCount();
		availableBlocks = fs.getAvailableBlocks();
		total_system = (int)(blocksize*totalBlocks>>20);
		available_system = (int)(blocksize*availableBlocks>>20);
		
		fs = new StatFs(Environment.getDataDirectory().getPath());
		blocksize = fs.getBlockSize();
		totalBlocks = fs.getBlockCount();
		availableBlocks = fs.getAvailableBlocks();
		total_data = (int)(blocksize*totalBlocks>>20);
		available_data = (int)(blocksize*availableBlocks>>20);
		
		fs = new StatFs(Environment.getDownloadCacheDirectory().getPath());
		blocksize = fs.getBlockSize();
		totalBlocks = fs.getBlockCount();
		availableBlocks = fs.getAvailableBlocks();
		total_cache = (int)(blocksize*totalBlocks>>20);
		available_cache = (int)(blocksize*availableBlocks>>20);
		
		String sdcardState = Environment.getExternalStorageState();
		// External storage is measured only when it is mounted. If StatFs rejects the path,
		// total_sd stays 0 and the shorter array is returned.
		if (sdcardState.contentEquals(Environment.MEDIA_MOUNTED)){
			try{
				fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
				blocksize = fs.getBlockSize();
				totalBlocks = fs.getBlockCount();
				availableBlocks = fs.getAvailableBlocks();
				total_sd = (int)(blocksize*totalBlocks>>20);
				available_sd = (int)(blocksize*availableBlocks>>20);
			}catch (IllegalArgumentException e){
				Log.e(TAG,e.toString());
			}
		}
		// The result holds groups of three per mount, each group being total, used (total minus
		// available) and available. The order is system, data, cache and then the card, so the
		// array has 12 entries when a card total was measured and 9 otherwise.
		if (total_sd>0){
			return new int[] {total_system,total_system-available_system,available_system,
					total_data,total_data-available_data,available_data,
					total_cache,total_cache-available_cache,available_cache,
					total_sd,total_sd-available_sd,available_sd};
		}
		else{
			return new int[] {total_system,total_system-available_system,available_system,
					total_data,total_data-available_data,available_data,
					total_cache,total_cache-available_cache,available_cache};
		}
	}
	
	/**
	 * Runs top once and parses its summary line, which looks like "User 5%, System 3%, IOW 0%, IRQ
	 * 0%". The percent signs are removed, the line is split on commas, and the number after each
	 * label is taken, so this example returns 8. On an exception, whatever was parsed before the
	 * failure is summed, and zeros are used for the rest.
	 */
	protected int getCpuUsage(){
		InputStreamReader isR = null;
		BufferedReader br = null;
		int user = 0;
		int system = 0;
		int iow = 0;
		int irq = 0;
		Process ps = null;
		try{
			ps = Runtime.getRuntime().exec("/system/bin/toolbox top -m 1 -n 1 -d 1");
			isR = new InputStreamReader(ps.getInputStream());
			br = new BufferedReader(isR,48);
			String line;
			while ((line = br.readLine())!=null){
				if (line.startsWith("User")){
					line = line.replace("%", "");
					String[] strs = line.split(", ");
					user = Integer.parseInt(strs[0].split(" ")[1]);
					system = Integer.parseInt(strs[1].split(" ")[1]);
					iow = Integer.parseInt(strs[2].split(" ")[1]);
					irq = Integer.parseInt(strs[3].split(" ")[1]);
					break;
				}
			}
		}catch (Exception e){
			Log.e(TAG,e.toString());
		}finally{
			// The child process is destroyed before the streams are closed, so it does not outlive
			// the call whether or not parsing succeeded.
			if (ps!=null)
				ps.destroy();
			try{
				if (br!=null)
					br.close();
			}catch (Exception e){
				Log.e(TAG,e.toString());
			}
			try{
				if (isR!=null)
					isR.close();
			}catch (Exception e){
				Log.e(TAG,e.toString());
			}
		}
		return user+system+iow+irq;
	}
	
	/**
	 * Returns two strings: an estimated runtime in hours and a capacity label built from
	 * full/1000. Returns null if the file is missing, unreadable or holds a non-numeric value.
	 */
	public String[] getBatteryLife(Context context){
		FileReader fr = null;
		BufferedReader br = null;
		int full = 0;
		int level = 0;
		int discharging = 0;
		String str;
		double time_disch;
		String mTime_disch = context.getString(R.string.unknown);
		try{
			fr = new FileReader("/sys/class/power_supply/battery/smem_text");
			br = new BufferedReader(fr,48);
			while ((str=br.readLine())!=null){
				// The checks are ordered, so a line containing full_bat is never also read as the
				// level.
				if (str.contains("full_bat")){
					full = Integer.parseInt(str.split(": ")[1]);
				}
				else if (str.contains("level")){
					level = Integer.parseInt(str.split(": ")[1]);
				}
				else if (str.contains("batt_discharge_current")){
					discharging = Integer.parseInt(str.split(": ")[1]);
				}
			}
			// The estimate is computed only when all three readings are positive; otherwise the
			// unknown string is kept. For example, full 1500000, level 50 and discharge 250 give
			// 750000/250 = 3000, and 3000/3600 ≈ 0.83.
			if (full>0&&level>0&&discharging>0){
				time_disch = (full*level/100F)/discharging/60F/60F;
				mTime_disch = context.getString(R.string.bty_unit_hour, Global.numberFormat.format(time_disch));
			}
		}catch (FileNotFoundException e){
			Log.e(TAG,e.toString());
			return null;
		}catch (NumberFormatException e){
			Log.e(TAG,e.toString());
			return null;
		}catch (IOException e){
			Log.e(TAG,e.toString());
			return null;
        }finally{
        	try{
    			if (br!=null)
    				br.close();
    		}catch (Exception e){
    			Log.e(TAG,e.toString());
    		}
    		try{
    			if (fr!=null)
    				fr.close();
    		}catch (Exception e){
    			Log.e(TAG,e.toString());
    		}
        }
		return new String[] {mTime_disch,context.getString(R.string.bty_unit_mah, full/1000)};
	}
	
	/**
	 * Type 0 sorts top by cpu and any other value sorts by rss. Rows are appended to the caller's
	 * list, which is not cleared first.
	 */
	protected boolean getAppResource(int type, ArrayList<HashMap<String,String>> list){
		InputStreamReader isR = null;
		BufferedReader br = null;
		Process ps = null;
		String pkg;
		String cpu;
		String rss;
		String line;
		String cmd;
		if (type==0)
			cmd = "/system/bin/toolbox top -n 1 -s cpu";
		else
			cmd = "/system/bin/toolbox top -n 1 -s rss";
		try{
			ps = Runtime.getRuntime().exec(cmd);
			isR = new InputStreamReader(ps.getInputStream());
			br = new BufferedReader(isR,128);
			while ((line=br.readLine())!=null){
				if (line.contains("app_")){
					// Columns are taken by fixed character positions, with cpu at 6 to 9 and rss
					// at 27 to 33, keeping the text after the last space. The package name starts
					// 9 characters after the start of the matched marker.
					cpu = line.substring(6, 9);
					cpu = cpu.substring(cpu.lastIndexOf(' ')+1);
					rss = line.substring(27,33);
					rss = rss.substring(rss.lastIndexOf(' ')+1);
					pkg = line.substring(line.indexOf("app_")+9);
					HashMap<String,String> map = new HashMap<String,String>();
					map.put("cpu", cpu+"%");
					// rss is shifted right by 10, so 204800 becomes "200 MB".
					map.put("rss", (Integer.parseInt(rss)>>10)+" MB");
					map.put("pkg", pkg);
					list.add(map);
				}
				else if (line.contains("system ")&&!line.contains("bin")){
					cpu = line.substring(6, 9);
					cpu = cpu.substring(cpu.lastIndexOf(' ')+1);
					rss = line.substring(27,33);
					rss = rss.substring(rss.lastIndexOf(' ')+1);
					pkg = line.substring(line.indexOf("system ")+9);
					HashMap<String,String> map = new HashMap<String,String>();
					map.put("cpu", cpu+"%");
					map.put("rss", (Integer.parseInt(rss)>>10)+" MB");
					map.put("pkg", pkg);
					list.add(map);
				}
			}
		}catch (IOException e){
			// On failure the whole list is cleared, including entries the caller had before the
			// call, and false is returned.
			list.clear();
			Log.e(TAG,e.toString());
			return false;
		}catch (NumberFormatException e){
			list.clear();
			Log.e(TAG,e.toString());
			return false;
		}catch (IndexOutOfBoundsException e){
			list.clear();
			Log.e(TAG,e.toString());
			return false;
		}finally{
			if (ps!=null)
				ps.destroy();
			try{
				if (br!=null)
					br.close();
			}catch (Exception e){
				Log.e(TAG,e.toString());
			}
			try{
				if (isR!=null)
					isR.close();
			}catch (Exception e){
				Log.e(TAG,e.toString());
			}
		}
		return true;
	}
}

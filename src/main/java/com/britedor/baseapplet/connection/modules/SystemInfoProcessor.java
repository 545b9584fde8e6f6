/*
 * Answers system-information requests that arrive as decoded packets by building XML snapshots of
 * the device and sending them back through the TCP writer. RoutePacket reads the request's magicid
 * and req values and picks one builder method. It sends the magicid tag plus the builder's XML as
 * a data packet, then the magicid tag alone as an end packet. Each builder makes its own
 * XmlSerializer over a StringWriter, queries Android services through the connection's applet
 * context, and returns an empty string if its main try block throws. The dashboard builder also
 * calls getMemoryData for its RAM figures.
 */
package com.britedor.baseapplet.connection.modules;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.structs.PacketDecoded;
import com.britedor.baseapplet.connection.structs.PacketTypes;
import com.britedor.baseapplet.connection.systeminfo.MemoryInfo;
import com.britedor.baseapplet.connection.systeminfo.NetworkAdapter;
import com.britedor.baseapplet.connection.systeminfo.StorageInfo;
import com.britedor.baseapplet.connection.threads.TCPWriter;
import com.britedor.baseapplet.utils.RootCheck;
import com.britedor.baseapplet.utils.SimpleXML;
import com.britedor.baseapplet.utils.Top;
import com.britedor.baseapplet.utils.TopParser;
import com.britedor.baseapplet.utils.Utils;
import com.britedor.utils.BALog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class SystemInfoProcessor 
{
	/**
	 * Connection whose applet field serves as the Android Context for every system service and
	 * package manager lookup here.
	 */
	private final BAGWTCPCom conn;
	/**
	 * Outgoing channel through which every reply packet is sent.
	 */
	private final TCPWriter writer;
	
	public SystemInfoProcessor(final BAGWTCPCom conn, final TCPWriter writer)
	{
		this.conn = conn;
		this.writer = writer;
	}
	
	/**
	 * Only PCK_REQ_SYS_INFO packets are handled, and other types are ignored without a reply. Any
	 * exception, including one from a builder's setup outside its own try, is logged with the
	 * packet type and no reply is sent.
	 */
	public void RoutePacket(PacketDecoded pack)
	{
		String xml = "";
		try
		{
			if (pack.packetType == PacketTypes.PCK_REQ_SYS_INFO)
			{
				// The request body is decoded as Windows-1252, then the magicid and req elements
				// are extracted by name.
				String xmlFeed = new String(pack.content, "Windows-1252");
				String magic_ID =SimpleXML.Extract(xmlFeed, "magicid");
				String xmlReq = SimpleXML.Extract(xmlFeed, "req");

				// The magicid is echoed back in both the data and end packets so the requester can
				// match replies to its request.
				String magicTag = "<magicid>" + magic_ID + "</magicid>";
				xml = magicTag;

				switch (xmlReq)
				{
				case "dash":
					xml = xml + CreateFullDashXML();
					break;
				case "proclist":
					xml = xml + CreateProcListXML();
					break;
				case "network":
					xml = xml + createNetworkListXML();
					break;
				case "applist":
					xml = xml + CreateAppListXML();
					break;
				case "servlist":
					xml = xml + CreateServiceListXML();
					break;
				// For these request kinds the end packet is sent first, carrying only the magicid
				// tag, then a chat message says the feature is unsupported, and the method returns
				// before any data packet.
				case "appevents":
					/* falls through */
				case "sysevents":
					/* falls through */
				case "secevents":
					/* falls through */
				case "startlist":
					/* falls through */
				case "driverlist":
					/* falls through */
				case "schedjobs":
					/* falls through */
				case "userpriv":
					/* falls through */
				case "windowsupdates":
					/* falls through */
				case "windowsupdatesinstalled":
					/* falls through */
				case "windowsupdatespending":
					/* falls through */
				case "windowsupdatespendingoptional":
					/* falls through */
				case "systemhealth":
					/* Nothing to return */
					writer.sendMessage(PacketTypes.PCK_SYS_INFO_END, xml.getBytes());
					writer.sendMessage(PacketTypes.PCK_CHAT_SYS_XML_INFO_MESSAGE, "<message><type>1</type><text>The remote applet does not support this feature.\n</text></message>".getBytes());
					return;
				// An unknown req value leaves xml as just the magicid tag, which is sent as the
				// data packet before the normal end packet.
				default:
					break;
				}

				// The bytes are produced with the platform default charset.
				writer.sendMessage(PacketTypes.PCK_SYS_INFO_DATA, xml.getBytes());
				writer.sendMessage(PacketTypes.PCK_SYS_INFO_END, magicTag.getBytes());
			}
		}
		catch (Exception e)
		{
			BALog.WriteToLog("[SystemInfoProcessor] - RoutePacket - Type: " + pack.packetType + " Exception: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Builds the dashboard document: data/dash containing os, cs, memory, netadapters and drvs
	 * sections. The root marker, the battery and each network adapter have their own try blocks,
	 * so one failing query does not lose the rest; a failure outside those leaves the result
	 * empty.
	 */
	public String CreateFullDashXML()
	{
		XmlSerializer xmlFeed = Xml.newSerializer();
		StringWriter swXMLFeed = new StringWriter();
		String xmlDashEvt = "";
		boolean bRooted = false;

		try
		{
			xmlFeed.setOutput(swXMLFeed);
			xmlFeed.startDocument("UTF-8", true);

			xmlFeed.startTag("", "data");

			xmlFeed.startTag("", "dash");

			xmlFeed.startTag("", "os");

			//Get OS data
			xmlFeed.startTag("", "n"); //Operating system
			xmlFeed.text(Utils.getAndroidVersionName());
			xmlFeed.endTag("", "n");

			xmlFeed.startTag("", "bn"); //build version
			xmlFeed.text(Build.VERSION.RELEASE);
			xmlFeed.endTag("", "bn");

			xmlFeed.startTag("", "cn"); //computer name

			// If the root check throws, the device is reported with its plain model name and
			// bRooted stays false.
			try
			{
				if(RootCheck.isDeviceRooted())
				{
					xmlFeed.text(Build.MODEL + " (Rooted)");
					// Remembered so the CPU section can add a user element of Root further down.
					bRooted = true;
				}
				else
				{
					xmlFeed.text(Build.MODEL);
				}
			}
			catch (Exception ee)
			{
				xmlFeed.text(Build.MODEL);
			}
	
			xmlFeed.endTag("", "cn");

			xmlFeed.startTag("", "cd"); //domain
			xmlFeed.text("Android Device");
			xmlFeed.endTag("", "cd");

			xmlFeed.startTag("", "bat"); //battery level
			try
			{
				// Capacity is the battery percentage as an int; any failure to get it writes 0
				// instead.
				BatteryManager batteryManager = (BatteryManager) conn.applet.getSystemService(Context.BATTERY_SERVICE);
				xmlFeed.text("" + batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
			}
			catch (Exception e)
			{
				xmlFeed.text("0");
			}
			xmlFeed.endTag("", "bat");

			xmlFeed.endTag("", "os");

			//CPU data
			xmlFeed.startTag("", "cs");

			xmlFeed.startTag("", "m"); //manufacturer
			xmlFeed.text(android.os.Build.BRAND);
			xmlFeed.endTag("", "m");

			xmlFeed.startTag("", "mdl"); //model
			xmlFeed.text(android.os.Build.MODEL);
			xmlFeed.endTag("", "mdl");

			xmlFeed.startTag("", "nlp"); //logical processors
			// Reports the processor count visible to the Java runtime.
			xmlFeed.text("" + Runtime.getRuntime().availableProcessors());
			xmlFeed.endTag("", "nlp");


			if (bRooted)
			{
				xmlFeed.startTag("", "u"); //user
				xmlFeed.text("Root");
				xmlFeed.endTag("", "u");
			}

			xmlFeed.endTag("", "cs");

			//Memory Data

			xmlFeed.startTag("", "memory");

			// Values come back as kilobyte strings; see getMemoryData.
			MemoryInfo memory =getMemoryData();

			xmlFeed.startTag("", "tpm"); //total memory
			xmlFeed.text(memory.getTotal_ram());
			xmlFeed.endTag("", "tpm");

			xmlFeed.startTag("", "fpm"); //free physical memory
			xmlFeed.text(memory.getFree_ram());
			xmlFeed.endTag("", "fpm");

			xmlFeed.startTag("", "upm"); //used physical memory
			xmlFeed.text(memory.getUsed_ram());
			xmlFeed.endTag("", "upm");

			xmlFeed.startTag("", "tvm"); //total virtual memory
			// Virtual and cache memory are not queried, so these six fields are always sent as 0
			// while the element layout stays complete.
			xmlFeed.text("0");
			xmlFeed.endTag("", "tvm");

			xmlFeed.startTag("", "fvm"); //free virtual memory
			xmlFeed.text("0");
			xmlFeed.endTag("", "fvm");

			xmlFeed.startTag("", "uvm"); //used virtual memory
			xmlFeed.text("0");
			xmlFeed.endTag("", "uvm");

			xmlFeed.startTag("", "tcm"); //total cache memory
			xmlFeed.text("0");
			xmlFeed.endTag("", "tcm");

			xmlFeed.startTag("", "fcm"); //free cache memory
			xmlFeed.text("0");
			xmlFeed.endTag("", "fcm");

			xmlFeed.startTag("", "ucm"); //used cache memory
			xmlFeed.text("0");
			xmlFeed.endTag("", "ucm");

			xmlFeed.endTag("", "memory");

			//Network Adapters

			xmlFeed.startTag("", "netadapters");

			try
			{
				// Each adapter is written only when its MAC address is non-null; a thrown
				// exception is logged and skips just that adapter.
				WifiManager wifiManager = (WifiManager) conn.applet.getApplicationContext().getSystemService(Context.WIFI_SERVICE); //Wifi
				String shortWifiMac = wifiManager.getConnectionInfo().getMacAddress();

				if (shortWifiMac != null)
				{
					xmlFeed.startTag("", "netad");

					xmlFeed.startTag("", "n"); // Name
					xmlFeed.text("Wifi");
					xmlFeed.endTag("", "n");

					xmlFeed.startTag("", "mac"); // MAC Address
					xmlFeed.text(shortWifiMac);
					xmlFeed.endTag("", "mac");

					xmlFeed.endTag("", "netad");
				}
			}
			catch (Exception e1)
			{
				Log.i("Wifi exception", "Error: " + e1.getMessage());
			}

			try
			{
				ConnectivityManager cm = (ConnectivityManager) conn.applet.getSystemService(Context.CONNECTIVITY_SERVICE);
				// If getNetworkInfo returns null, the isAvailable call throws and the catch below
				// skips the mobile adapter.
				NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); //3G

				if (mobile.isAvailable())
				{
					NetworkAdapter threeG = Utils.Get3GIpAddress();
					if(threeG != null)
					{
						String shortThreeGMac = threeG.getMac();
						if (shortThreeGMac != null)
						{
							xmlFeed.startTag("", "netad");

							xmlFeed.startTag("", "n"); // Name
							xmlFeed.text("Connection Data (3G/4G)");
							xmlFeed.endTag("", "n");

							xmlFeed.startTag("", "mac"); // MAC Address
							xmlFeed.text(shortThreeGMac);
							xmlFeed.endTag("", "mac");

							xmlFeed.endTag("", "netad");
						}
					}
				}
			}
			catch (Exception threeGException)
			{
				Log.i("3g exception", "Error: " + threeGException.getMessage());
			}

			try
			{
				//Bluetooth 
				BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
				// getDefaultAdapter returns null on devices without Bluetooth, which leaves the
				// adapter out; the empty catch likewise drops it on any error.
				if ( btAdapter != null ){
					String btMAC = btAdapter.getAddress();
					
					if (btMAC != null)
					{
						Log.i("SystemInfoProcessor", "here");
						xmlFeed.startTag("", "netad");

						xmlFeed.startTag("", "n"); // Name
						xmlFeed.text("Bluetooth");
						xmlFeed.endTag("", "n");

						xmlFeed.startTag("", "mac"); // MAC Address
						xmlFeed.text(btMAC);
						xmlFeed.endTag("", "mac");

						xmlFeed.endTag("", "netad");
					}
				}
			}
			catch (Exception e3){

			}

			xmlFeed.endTag("", "netadapters");

			//Drivers AKA storage	

			xmlFeed.startTag("", "drvs");

			xmlFeed.startTag("", "drv");

			// Internal storage is always listed, with a fixed label placed before its path.
			MemoryInfo mStorage = StorageInfo.getStorage();

			xmlFeed.startTag("", "d"); // Drive name
			xmlFeed.text("Internal Memory - " + mStorage.getPath());
			xmlFeed.endTag("", "d");

			xmlFeed.startTag("", "ts"); // Drive total size
			xmlFeed.text(mStorage.getTotal_ram());
			xmlFeed.endTag("", "ts");

			xmlFeed.startTag("", "fs"); // Free space
			xmlFeed.text(mStorage.getFree_ram());
			xmlFeed.endTag("", "fs");

			xmlFeed.endTag("", "drv");

			mStorage = StorageInfo.getExternalStorage();

			// External storage is listed only when its total size string differs from 0; a total
			// of 0 leaves the drive out.
			if (!mStorage.getTotal_ram().equals("0"))
			{
				xmlFeed.startTag("", "drv");

				xmlFeed.startTag("", "d"); // Drive name
				xmlFeed.text(mStorage.getPath());
				xmlFeed.endTag("", "d");

				xmlFeed.startTag("", "ts"); // Drive total size
				xmlFeed.text(mStorage.getTotal_ram());
				xmlFeed.endTag("", "ts");

				xmlFeed.startTag("", "fs"); // Free space
				xmlFeed.text(mStorage.getFree_ram());
				xmlFeed.endTag("", "fs");

				xmlFeed.endTag("", "drv");
			}

			xmlFeed.endTag("", "drvs");


			xmlFeed.endTag("", "dash");

			xmlFeed.endTag("", "data");

			xmlFeed.endDocument();

			// Only reached when the whole document serialized; otherwise the empty string set
			// above is returned.
			xmlDashEvt = swXMLFeed.toString();
		}
		catch (Exception e)
		{
			Log.i("CreateQuickDashXML", "Error: " + e.getMessage());
		}

		return xmlDashEvt;
	}

	/**
	 * Lists running app processes with display name, PID, a fixed priority, CPU share from a top
	 * snapshot and memory in megabytes. The service lookups and the top snapshot run before the
	 * try block, so their exceptions propagate to RoutePacket.
	 */
	public String CreateProcListXML()
	{
		ActivityManager am = (ActivityManager) conn.applet.getSystemService(Context.ACTIVITY_SERVICE);
		PackageManager pm = conn.applet.getPackageManager();
		List<RunningAppProcessInfo> appsList = am.getRunningAppProcesses();
		// One top snapshot is taken up front and read for every process, so all CPU figures come
		// from the same sample.
		TopParser topInfo = Top.getTop();


		XmlSerializer xmlFeed = Xml.newSerializer();
		StringWriter swXMLFeed = new StringWriter();
		String xmlProcessListEvt = "";

		try
		{
			xmlFeed.setOutput(swXMLFeed);
			xmlFeed.startDocument("UTF-8", true);

			xmlFeed.startTag("", "data");

			xmlFeed.startTag("", "procs");

			// Loop through the running processes
			for (RunningAppProcessInfo applInfo : appsList)
			{
				if (applInfo.processName != null) //  Process are sometimes null
				{

					CharSequence processName = applInfo.processName;
					ApplicationInfo pmAppInfo = null;

					try
					{
						// The process name is tried as a package name; when no package matches,
						// NameNotFoundException is printed and the raw process name is kept.
						pmAppInfo = pm.getApplicationInfo(applInfo.processName, PackageManager.GET_META_DATA);
						processName = pm.getApplicationLabel(pmAppInfo);
					}
					catch (NameNotFoundException e)
					{
						e.printStackTrace();
					}


					String cpuPercentage = "";
					// The process named system is read from the snapshot's dedicated system field
					// rather than the per-name lookup.
					if (applInfo.processName.equals("system"))
					{
						cpuPercentage = topInfo.system;
					}
					else
					{
						cpuPercentage = topInfo.getCpu(applInfo.processName);
					}

					// A process missing from the snapshot gets an empty CPU element rather than a
					// null text.
					if (cpuPercentage == null)
					{
						cpuPercentage = "";
					}

					int[] myPid = { applInfo.pid };

					// Asked for one PID, getProcessMemoryInfo returns a one-element array, so
					// index 0 is that process.
					android.os.Debug.MemoryInfo myMemInfo = am.getProcessMemoryInfo(myPid)[0];
					// Total PSS is in kilobytes; dividing by 1024.0 gives megabytes, e.g. 51200 kB
					// becomes 50.0, written below as 50.00.
					double size = myMemInfo.getTotalPss() / 1024.0;

					xmlFeed.startTag("", "proc"); // Process
					// Process name
					xmlFeed.startTag("", "n");
					xmlFeed.text(String.valueOf(processName));
					xmlFeed.endTag("", "n");

					// PID
					xmlFeed.startTag("", "p");
					xmlFeed.text(String.valueOf(applInfo.pid));
					Log.i("Process", "CPU: " + cpuPercentage);
					xmlFeed.endTag("", "p");

					// Priority
					xmlFeed.startTag("", "pr");
					// Priority is not queried; every process is reported with 13.
					xmlFeed.text("13");
					xmlFeed.endTag("", "pr");

					// CPU
					xmlFeed.startTag("", "c");
					xmlFeed.text(cpuPercentage);
					xmlFeed.endTag("", "c");

					// MEM
					xmlFeed.startTag("", "m");
					// String.format uses the default locale, so the decimal separator can be a
					// comma on some devices.
					xmlFeed.text(String.format("%.2f", size));
					xmlFeed.endTag("", "m");
					xmlFeed.endTag("", "proc");
				}
			}

			xmlFeed.endTag("", "procs");

			xmlFeed.endTag("", "data");

			xmlFeed.endDocument();

			xmlProcessListEvt = swXMLFeed.toString();
		}
		catch (Exception e)
		{
			Log.i("CreateProcessListXMl", "Error: " + e.getMessage());
		}

		return xmlProcessListEvt;
	}

	/**
	 * Lists every installed application with package name, APK path and version name. Null fields
	 * are written as Not Available.
	 */
	public String CreateAppListXML()
	{
		XmlSerializer xmlFeed = Xml.newSerializer();
		StringWriter swXMLFeed = new StringWriter();
		String xmlAppListEvt = "";
		List<ApplicationInfo> packList;

		try
		{
			xmlFeed.setOutput(swXMLFeed);
			xmlFeed.startDocument("UTF-8", true);
			xmlFeed.startTag("", "data");

			xmlFeed.startTag("", "apps");

			PackageManager pm = conn.applet.getPackageManager();

			packList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			PackageInfo pinfo = null;
			for (ApplicationInfo packInfo : packList)
			{

				try
				{
					// PackageInfo is fetched only for versionName; if the lookup fails, pinfo
					// becomes null and the version stays an empty string.
					pinfo = conn.applet.getPackageManager().getPackageInfo(packInfo.packageName, 0);
				}
				catch (NameNotFoundException e)
				{
					e.printStackTrace();
					pinfo = null;
				}

				// Only entries whose label loads as non-null are written, yet the displayed name
				// is the package name, not that label.
				if (packInfo.loadLabel(pm) != null)
				{
					String name = "";
					String sourceDir = "";
					String versionName = "";

					try
					{

						name = packInfo.packageName;
					}
					catch (Exception e)
					{
						Log.i("AppsList", "Sourcedir Error: " + e.getMessage());
						name = "";
					}

					try
					{
						sourceDir = packInfo.sourceDir;
					}
					catch (Exception e)
					{
						Log.i("AppsList", "Public source dir Error: " + e.getMessage());
						sourceDir = "";
					}

					try
					{
						if (pinfo != null)
						{
							versionName = pinfo.versionName;
						}
					}
					catch (Exception e)
					{
						Log.i("AppsList", "Version Error: " + e.getMessage());
						versionName = "";
					}

					xmlFeed.startTag("", "app"); // item

					xmlFeed.startTag("", "d"); // DisplayName
					// Serializer text is given a literal Not Available in place of a null for each
					// of the three fields.
					if (name == null)
					{
						name = "Not Available";
					}
					xmlFeed.text(name);
					xmlFeed.endTag("", "d");

					xmlFeed.startTag("", "i"); // Install directory
					if (sourceDir == null)
					{
						sourceDir = "Not Available";
					}
					xmlFeed.text(sourceDir);
					xmlFeed.endTag("", "i");

					xmlFeed.startTag("", "v"); // Version Number
					if (versionName == null)
					{
						versionName = "Not Available";
					}
					xmlFeed.text(versionName);
					xmlFeed.endTag("", "v");

					xmlFeed.endTag("", "app"); // ~item
				}
			}

			xmlFeed.endTag("", "apps");

			xmlFeed.endTag("", "data");
			xmlFeed.endDocument();

			xmlAppListEvt = swXMLFeed.toString();
		}
		catch (Exception e)
		{
			Log.i("CreateAppListXML", "Couldn't get package manager - Error: " + e.getMessage());
		}

		return xmlAppListEvt;
	}

	/**
	 * Lists running services by the label of their owning application, each with a status of
	 * Running.
	 */
	public String CreateServiceListXML()
	{
		XmlSerializer xmlFeed = Xml.newSerializer();
		StringWriter swXMLFeed = new StringWriter();
		String xmlServiceListEvt = "";

		try
		{
			xmlFeed.setOutput(swXMLFeed);
			xmlFeed.startDocument("UTF-8", true);

			xmlFeed.startTag("", "data");

			xmlFeed.startTag("", "srvcs");

			ActivityManager am = (ActivityManager) conn.applet.getSystemService(Context.ACTIVITY_SERVICE);
			PackageManager pm = conn.applet.getPackageManager();

			// The system returns at most 20 running services, so longer lists are cut off.
			List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(20);


			for (ActivityManager.RunningServiceInfo serviceInfo : serviceList)
			{
				if (serviceInfo.process != null)
				{
					// Starts as the service info object itself. It is overwritten by the label of
					// the owning process's package, or by the service component's package name
					// when the process name is not a package.
					Object name = serviceInfo;

					ApplicationInfo pmAppInfo = null;

					try
					{
						pmAppInfo = pm.getApplicationInfo(serviceInfo.process, PackageManager.GET_META_DATA);
						name = pm.getApplicationLabel(pmAppInfo);
					}
					catch (NameNotFoundException e)
					{
						name = serviceInfo.service.getPackageName();
						e.printStackTrace();
					}

					xmlFeed.startTag("", "srvc");
					xmlFeed.startTag("", "n");
					xmlFeed.text(String.valueOf(name));
					xmlFeed.endTag("", "n");

					xmlFeed.startTag("", "s");
					// Status is fixed, since only running services are returned by the query.
					xmlFeed.text("Running");
					xmlFeed.endTag("", "s");
					xmlFeed.endTag("", "srvc");
				}
			}

			xmlFeed.endTag("", "srvcs");

			xmlFeed.endTag("", "data");
			xmlFeed.endDocument();

			xmlServiceListEvt = swXMLFeed.toString();
		}
		catch (Exception e)
		{
			Log.i("CreateAppListXML", "Error: " + e.getMessage());
		}

		return xmlServiceListEvt;
	}
	
	/**
	 * Lists network adapters as adapters/adapter elements holding n, mac and, when known, ips,
	 * dhcp, gws, masks and dnss. A Wifi adapter element is always written; mobile and Bluetooth
	 * adapters appear only when present.
	 */
	public String createNetworkListXML()
	{
		XmlSerializer xmlFeed = Xml.newSerializer();
		StringWriter swXMLFeed = new StringWriter();
		String xmlnNetworkListEvt = "";
		ConnectivityManager cm  = (ConnectivityManager) conn.applet.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		try
		{
			String mac;
			xmlFeed.setOutput(swXMLFeed);
			xmlFeed.startDocument("UTF-8", true);
			xmlFeed.startTag("", "data");
			
			xmlFeed.startTag("", "adapters"); // Starting Adapters Tag
			
			xmlFeed.startTag("", "adapter"); // Starting Adapter Tag
			
			xmlFeed.startTag("", "n");// name tag

			xmlFeed.text("Wifi");
			xmlFeed.endTag("", "n"); // Closing name tag

			xmlFeed.startTag("", "mac"); // Starting mac tag
			WifiManager wm = (WifiManager) conn.applet.getApplicationContext().getSystemService(Context.WIFI_SERVICE); //Wifi
			WifiInfo wi = wm.getConnectionInfo();
			
			mac =  wi.getMacAddress();
			
			// A null MAC becomes an empty string so the Wifi element still has a mac child.
			xmlFeed.text(mac == null ? "" : mac);
			xmlFeed.endTag("", "mac");// close mac tag
			
			//*****************IP stuff
			
            NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            
            // Addressing details are added only when the Wifi network type is available; otherwise
            // the Wifi adapter carries just its name and MAC.
            if(mWifi.isAvailable())
            {	
				xmlFeed.startTag("", "ips"); // Opening ips tag
				
				xmlFeed.startTag("", "ip"); // Opening ip tag
				// The IP from WifiInfo is an int that Utils.IntToIP turns into text; the same
				// helper converts the gateway, netmask and DNS ints from DhcpInfo.
				xmlFeed.text( Utils.IntToIP(wi.getIpAddress()));
				xmlFeed.endTag("", "ip"); // Closing Ip Tag
				
				xmlFeed.endTag("", "ips"); // Closing Ips Tag
				
				DhcpInfo info = wm.getDhcpInfo(); //getting dhcp info
				
				xmlFeed.startTag("", "dhcp");// opening dhcp tag
				// DHCP is always reported as enabled.
				xmlFeed.text("1");
				xmlFeed.endTag("", "dhcp");// closing dhcp tag
				
				 
				
				xmlFeed.startTag("", "gws"); //opening gws tag
				xmlFeed.startTag("", "gw"); // opening gw tag
				xmlFeed.text(Utils.IntToIP(info.gateway));
				xmlFeed.endTag("", "gw");// closing gw tag
				xmlFeed.endTag("", "gws");//closing gws tag
				
				xmlFeed.startTag("", "masks");
				xmlFeed.startTag("", "mask");
				xmlFeed.text( Utils.IntToIP(info.netmask));
				xmlFeed.endTag("", "mask");
				xmlFeed.endTag("", "masks");
				
				
				xmlFeed.startTag("", "dnss");
				xmlFeed.startTag("", "dns");
				xmlFeed.text( Utils.IntToIP(info.dns1));
				xmlFeed.endTag("", "dns");
				
				
				// A dns2 of 0 means no second server was supplied, so the second dns element is
				// omitted.
				if(info.dns2!= 0) // Just in case there aren't 2 dns's
				{
					xmlFeed.startTag("", "dns");
					xmlFeed.text( Utils.IntToIP(info.dns2));
					xmlFeed.endTag("", "dns");
				}
				
				xmlFeed.endTag("", "dnss");
            	
            }
            //************ IP Stuff ended
				xmlFeed.endTag("", "adapter"); // Close wifi adapter tag!

			//*************get 3g info
	         
            NetworkInfo m3G= cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // The null check on m3G comes first, so a device without a mobile network type skips
            // the helper call instead of throwing.
            NetworkAdapter threeG = m3G != null && m3G.isAvailable() ? Utils.Get3GIPAddress() : null;
            
            // The mobile adapter is listed only when the mobile network type is available and has an address.
            if(threeG != null && threeG.getIp_address() != null) 
            {
                xmlFeed.startTag("", "adapter"); //adapter tag 
                
                xmlFeed.startTag("", "n"); // Name tag
                xmlFeed.text(threeG.getName());
                xmlFeed.endTag("", "n"); // closing name tag
                
                xmlFeed.startTag("", "mac"); // starting mac tag
                xmlFeed.text(threeG.getMac() == null ? "" : threeG.getMac());
                xmlFeed.endTag("", "mac"); // closing mac tag
                
                xmlFeed.startTag("", "ips"); // starting ips tag
                
    			xmlFeed.startTag("", "ip"); // starting ip tag
    			xmlFeed.text(threeG.getIp_address()); // adding ip address to xml
    			Log.i("3g address: ",threeG.getIp_address());
    			xmlFeed.endTag("", "ip"); // closing ip tag
    				
    			xmlFeed.endTag("", "ips"); // closing ips tag
    				
    			xmlFeed.startTag("", "dhcp"); // Starting dhcp
    			xmlFeed.text("1");
    			xmlFeed.endTag("", "dhcp"); // Stopping dhcp
                
            	
            	xmlFeed.endTag("", "adapter");// closing 3g adapeter
            }
            
            //*************getting Bluetooth adapter thingy
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // A Bluetooth adapter element appears only when the adapter exists and reports a
            // non-null address.
            if(mBluetoothAdapter!=null)
            {
            	mac = mBluetoothAdapter.getAddress();
            	Log.i("SystemInfoProcessor", String.valueOf(mac));
                if (mac != null)
                {
                	Log.i("SystemInfoProcessor", "here");
    				xmlFeed.startTag("", "adapter"); // Starting Adapter Tag
    				
    				xmlFeed.startTag("", "n");// name tag
    	
    				xmlFeed.text("Bluetooth");
    				xmlFeed.endTag("", "n"); // Closing name tag
    	
    				xmlFeed.startTag("", "mac"); // Starting mac tag
    				
    				xmlFeed.text(mac);
    				xmlFeed.endTag("", "mac");// close mac tag
    				
    				xmlFeed.endTag("", "adapter"); //Closing Bluetooth adapter tag
                }
            }
            
            
            //*************The end of the thingy
    		xmlFeed.endTag("", "adapters"); // closing off adapters

			xmlFeed.endTag("", "data");
			xmlFeed.endDocument();

			xmlnNetworkListEvt = swXMLFeed.toString();
		}
		catch (Exception e)
		{
			// Failures are written to the application log and the method returns an empty string,
			// which RoutePacket still sends after the magicid tag.
			BALog.WriteToLog("[SystemInfoProcessor] - createNetworkListXML - Exception: " + e.getLocalizedMessage());
		}

		return xmlnNetworkListEvt;
	}
	
	/**
	 * Returns total, used and free RAM as decimal strings in kilobytes. Total comes from the first
	 * line of /proc/meminfo, and free is ActivityManager's available memory.
	 */
	public MemoryInfo getMemoryData()
	{
		MemoryInfo memory = new MemoryInfo();

		long total = 0;
		long free = 0;
		long used = 0;

		long available = 0;
		boolean aLow = false;


		ActivityManager mgr = (ActivityManager) conn.applet.getSystemService(Context.ACTIVITY_SERVICE);
		android.app.ActivityManager.MemoryInfo memInfo = new android.app.ActivityManager.MemoryInfo();
		mgr.getMemoryInfo(memInfo);

		available = memInfo.availMem;
		aLow = memInfo.lowMemory;


		try
		{
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
			// The first line looks like MemTotal: 3882344 kB, so splitting on whitespace puts the
			// kilobyte count at index 1.
			String[] temp = reader.readLine().split("\\s+");
			// Parsed as an int, then widened to long before the multiply below, so the byte count
			// is computed in long arithmetic.
			total = Integer.valueOf(temp[1]).intValue();
			total *= 1024; // /proc/meminfo reports kB, convert to bytes
			reader.close();

			free = available;
			// Example: a total of 3882344 kB is 3975520256 bytes; with availMem at 1073741824
			// bytes, used is 2901778432 bytes, and dividing by 1024 stores 3882344 total, 2833768
			// used and 1048576 free.
			used = total - available;;
			// Bytes are divided back to kilobytes, the unit the dashboard sends.
			memory.setTotal_ram(String.valueOf(total / 1024L));

			memory.setUsed_ram(String.valueOf(used / 1024L));
			memory.setFree_ram(String.valueOf(free / 1024L));
		}
		catch (IOException e)
		{
		}

		// If reading /proc/meminfo fails, the setters never run and the object is returned as its
		// constructor left it.
		return memory;
	}
}

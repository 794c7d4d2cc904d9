/*
 * Static helpers for the plugin: password hashing for account storage, string joining for socket
 * packets, and collectors that append host facts such as OS family and version, public IP and last
 * boot time to a list the caller supplies. Stream and file readers back those collectors, while
 * getPlugins, getHour and getWhitelistCount read server or file state directly. Hashing and
 * parsing errors are printed and turned into null or fallback values, while I/O errors in the
 * collectors are thrown to the caller.
 */
package me.Mika56.McGui;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;

abstract class Utils {
    public static String makePassword(String username, String password) {
            int usernameLength = username.length();
            // usernameLength/2 is integer division, so a 5-letter name gives 2 wrapping rounds and
            // a 1-letter name gives none.
            double nb = Math.floor(usernameLength/2);
            for (int i=0 ; i < nb ; i++) {
                    // Each round wraps the string in the i-th character from the front and the
                    // i-th from the back. For name Steve and password pwd, round 0 gives Spwde,
                    // round 1 gives tSpwdev, and that result is hashed.
                    password = username.charAt(i)+password+username.charAt(usernameLength-i-1);
            }
            try {
				return Utils.sha1(password);
            } catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
            }
            return null;
    }
	
	/**
	 * SHA simple function
	 * @param password string to hash
	 * @return hashed string
	 */
	public static String sha1(String password) throws NoSuchAlgorithmException {
		MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
		digest.reset();
		byte[] input = null;
		
		try {
			input = digest.digest(password.getBytes("UTF-8"));
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<input.length; i++) {
				// Masking with 0xff reads the byte as unsigned 0 to 255, so -1 becomes ff rather
				// than a sign-extended ffffffff.
				String hex = Integer.toHexString(0xff & input[i]);
				// Pads single-digit values, so 0x0a becomes 0a; SHA-1's 20 bytes therefore always
				// give 40 hex characters.
				if(hex.length() == 1) {
					hexString.append('0');
				}
				hexString.append(hex);
			}
			return hexString.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	/**
	 * @return "win" or "mac" or "linux" if resolved. null instead.
	 */
	public static String getOS() {
		String os	= System.getProperty("os.name").toLowerCase();
		// Windows is tested first; a name matching none of the substrings returns null, which
		// sends getOsVersion to its "?" branch.
		if (os.indexOf("win")>=0) {
			return "win";
		} else if (os.indexOf("mac")>=0) {
			return "mac";
		} else if (os.indexOf("nix")>=0 || os.indexOf("nux")>=0) {
			return "linux";
		}
		return null;
	}
    
    /**
     * Take an ArrayList and "implode" it, like php function
     * @param delimiter	Delimiter to use to separate values
     * @param array Array of string to implode
     * @return imploded string
     */
    public static String implode(String delimiter, ArrayList<String> array) {
    	int i	= 0;
    	// Copies the list into an array in iteration order, then delegates to the array form.
    	String[] newArray = new String[array.size()];
    	Iterator<String> it = array.iterator();
    	while (it.hasNext()) {
    		newArray[i]	= it.next();
    		i++;
    	}
    	return implode(delimiter, newArray);
    }
    
    /**
     * Take an stringArray and "implode" it, like php function
     * @param delimiter	Delimiter to use to separate values
     * @param array Array of string to implode
     * @return imploded string
     */
	public static String implode(String delimiter, String[] array)
    {
            StringBuffer sb = new StringBuffer();
            int ArrayLength = array.length;
			for (int i = 0 ; i < ArrayLength ; i++) {
                    // The delimiter goes before every element except the first: a, b, c joined
                    // with | give a|b|c, and an empty array gives an empty string.
                    if (i != 0 && i < ArrayLength) {
                            sb.append(delimiter);
                    }
                    sb.append(array[i]);
            }
            return sb.toString();
    }
	
	public static String convertStreamToString(java.io.InputStream is) throws IOException
    {
        if (is != null) {
            Writer writer = new StringWriter();
         
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                // Reads up to 1024 chars per call, decoded as UTF-8, until read returns -1 at end
                // of stream.
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                // The stream is closed even when reading throws.
                is.close();
            }
            return writer.toString();
        } else {        
            // A null stream yields an empty string rather than an exception.
            return "";
        }
    }
	
	/**
	 * Get OS version
	 * @throws IOException
	 */
	public static void getOsVersion(ArrayList<String> infos) throws IOException {
		// Appends the OS family and then a version string. On Linux, when neither release file
		// exists, only the family is appended, so callers can get one or two entries.
		String os	= Utils.getOS();
		if(os == "win") {
			infos.add("Windows");
			// On exécute la commande wmic pour récupérer le nom de l'OS et on stocke l'output
			Process pr = Runtime.getRuntime().exec("wmic os get Caption /Value");
			try {
				// Waits for wmic to exit before its output is read.
				pr.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			BufferedReader buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));
			String cmdLine = "";
			// Skips blank lines. The first non-blank line is expected in Key=Value form, and the
			// text after = becomes the version.
			while (((cmdLine = buf.readLine()) != null) && (cmdLine.isEmpty())) {
			}
			String[] OSVersion = cmdLine.split("=");

			infos.add(OSVersion[1]);
		} else if (os == "linux") {
			infos.add("GNU/Linux");
			
			// Files are tried in order, and the full contents of the first one that exists are
			// appended, trailing newline included.
			String[] OsDetect = {"/etc/debian_version", "/etc/gentoo-release"};

			for (int i=0 ; i<OsDetect.length ; i++) {
				File file	= new File(OsDetect[i]);
				if (file.exists()) {
					FileReader fr = new FileReader(file);
					String str = "";
					int fileI=0;
					while ((fileI=fr.read())!=-1) {
						str+=(char)fileI;
					}
					
					fr.close();
					infos.add(str);
					return;
				}
			}
		} else if (os=="mac"){
			infos.add("Mac");
			// An empty version keeps the two-entry shape for Mac.
			infos.add("");
		} else {
			infos.add("?");
			infos.add("?");
		}
	}

	/**
	 * Get IP address
	 * @throws IOException
	 */
	public static void getIp(ArrayList<String> infos) throws IOException {
		// Appends the whole response body of a public IP-echo page, unparsed.
		URL IPurl = new URL("http://www.whatismyip.org");
		URLConnection IPurlc = IPurl.openConnection();
		java.io.InputStream IPis				= new BufferedInputStream(IPurlc.getInputStream());
		infos.add(Utils.convertStreamToString(IPis));
	}

	/**
	 * Get server last boot date
	 * @throws IOException
	 */
	public static void getUptime(ArrayList<String> infos) throws IOException {
		String os				= Utils.getOS();
		// Defaults to the current time, which is what non-Windows hosts and unparsable output end
		// up reporting.
		Date lastBoot			= new Date();
		if (os == "win") {
			Process pr = Runtime.getRuntime().exec("wmic os get lastbootuptime /Value");
			try {
				pr.waitFor();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			// Récupération de la première ligne avec une date de boot (ex: LastBootUpTime=20101102082737.000000+060)
			BufferedReader buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));
			String cmdLine = "";
			while (((cmdLine = buf.readLine()) != null) && (cmdLine.isEmpty())) {
			}
			String[] Uptime = cmdLine.split("=");
			// The value after = is cut at the first dot, dropping the fraction and offset and
			// leaving 14 digits for the yyyyMMddHHmmss parser.
			Uptime	= Uptime[1].split("\\.");
			SimpleDateFormat parser = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				lastBoot	= parser.parse(Uptime[0]);
			}
			catch(ParseException pe)
			{
				pe.printStackTrace();
			}
		}
		infos.add(lastBoot.toString());
	}
	
	/**
	 * Get whitelist members count
	 * @throws IOException
	 */
	public static int getWhitelistCount() throws IOException {
		// A relative path, resolved against the process working directory.
		File file	= new File("white-list.txt");
		if (file.exists()) {
			FileReader fr = new FileReader(file);
			String str = "";
			int fileI=0;
			while ((fileI=fr.read())!=-1) {
				str+=(char)fileI;
			}
			fr.close();

			// split drops trailing empty strings, so "a\nb\n" counts 2. An empty file would split
			// into one empty element, hence the isEmpty check returning 0.
			String[] parts = str.split("\n");
			return str.isEmpty() ? 0 : parts.length;
		}
		return 0;
	}

	/**
	 * @return Serveur plugin's names imploded, separated by ", "
	 */
	public static String getPlugins(Server serv) { 
		// Joins every loaded plugin's declared name with ", ".
		ArrayList<String> pluginsList	= new ArrayList<String>();
		PluginManager pm	= serv.getPluginManager();
		Plugin plugins[]	= pm.getPlugins();
		for(int i=0, pluginsCount = plugins.length; i<pluginsCount; i++) {
			PluginDescriptionFile pdf = plugins[i].getDescription();
			pluginsList.add(pdf.getName());
		}
		return Utils.implode(", ", pluginsList);
	}

	/**
	 * Get overworld time
	 */
	public static long getHour(Server serv) {
		List<World> worldsList = serv.getWorlds();
		
		// Returns the time of the first NORMAL-environment world in server order, or 0 when there
		// is none.
		for(int i=0, nbWorlds=worldsList.size(); i<nbWorlds; i++) {
			if (worldsList.get(i).getEnvironment()==World.Environment.NORMAL) { return worldsList.get(i).getTime(); }
		}
		return 0;
	}
}

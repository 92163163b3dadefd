/*
 * Rewrites the gateway property file in a given directory with one credential replaced. The
 * path-taking constructor reads the file into typed fields, and each value is normalised against a
 * default and, for most settings, a fixed list of allowed values. ChangePwd then replaces the
 * admin or dbPw field, and SaveProperty writes every field back in fixed sections, overwriting the
 * file. The fields are the only state shared between loading and saving, so the saved file holds
 * whatever loadProperty left, including defaults that replaced missing or invalid keys. The main
 * method drives this sequence from three command-line arguments.
 */
package com.syroria.report.gateway;

import com.syroria.jdf.util.StrUtil;
import com.syroria.report.gateway.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Properties;

public class ChangeProp {
	
	// Field Delimiter Constants
	private final String TAB			= "\t";
	/**
	 * Joins the directory and the file name, both when loading and when saving.
	 */
	private final String SLASH			= "/";
	private final String BSLASH			= "\\";

	// File Names
	private final String PROPERTY		= "ubigateway.property";
	/**
	 * Platform line separator ending each line that SaveProperty writes; the last line,
	 * ubidaemonPort, gets none.
	 */
	private final String NL				= System.getProperty("line.separator");
	
	// Property File Fields
	private String osCharset			= null;
	private String baseCharset			= null;
	private String requestCharset		= null;
	private boolean isDeflater			= true;
	private boolean isUnicode 			= false;
	private boolean isBase64 			= true;
	private boolean utfData				= false;
	private String colDim				= null;
	private String rowDim				= null;
	private boolean info				= true;
	private String admin				= null;
	private String adminImgUri			= null;
	private String connType				= null;
	private String dbVendor				= null;
	private String dbDriver				= null;
	private String dbUrl				= null;
	private String dbId					= null;
	private String dbPw					= null;
	private String licensePath			= null;
	private String logPath				= null;
	private String xslPath				= null;
	private String cachePath			= null;
	private String wasType				= null;
	private String backupStyle			= null;
	private int rowSize					= 0;
	private int backupSize				= 0;
	private String backupPattern		= null;
	private boolean debug 				= false;
	private String drmLoadType			= null;
	private String drmConfigFilePath 	= null;
	private String ubidaemonIp			= null;
	/**
	 * The same 6996 is the fallback loadProperty applies to a missing, non-numeric or non-positive
	 * port.
	 */
	private int ubidaemonPort			= 6996;
	private String timeZone				= null;
	private String filepath				= null;
	
	/**
	 * Built once on first load from filepath and kept; SaveProperty builds its own File from
	 * filepath instead of reusing this one.
	 */
	private File propertyFile			= null;
	
	/**
	 * Constuctor
	 */
	public ChangeProp() {
		// Leaves filepath null, so a later loadProperty call takes its unknown-path branch and
		// loads nothing.
		;
	}
	
	/**
	 * Constuctor
	 * @param filepath
	 */
	public ChangeProp(String filepath) {
		this.filepath = filepath;
		// The boolean result is discarded here, so a failed load shows only as console messages
		// and as ChangePwd refusing to save.
		loadProperty();
	}
	
	public static void main(String [] args){
		String file	= "";
		String property	= "";
		String value	= "";
		
		// expects: <property dir> <property name> <new value>
		if(args.length > 2){
			file = args[0];
			property = args[1];
			value = args[2];
			
			// Fewer than three arguments does nothing and extra arguments are ignored; ChangePwd's
			// result is discarded, so errors appear only on the console.
			ChangeProp changeProp = new ChangeProp(file);
			changeProp.ChangePwd(property,value);
		}
	}

	/**
	 * loadProperty
	 * <pre>
	 * 이 메서드는 UbiGateway Property File 을 Load 한다.
	 * </pre>
	 * 
	 * @return boolean
	 */
	public boolean loadProperty() {
		
		boolean result					= false;
		if (propertyFile == null) {
			// The File is created before the blank check, but that check runs first below, so a
			// blank path never reaches exists().
			propertyFile = new File(filepath + SLASH + PROPERTY);
		}	
		
		if (Utility.isBlank(filepath)) {
			
			System.out.println("[E][LOAD PROPERTY FILE]");
			System.out.println("[E]\t- Property file path is unknown.");
			System.out.println("--------------------------------------------------------------------------------");
			
			result = false;
			
		} else if (!propertyFile.exists()) {
			
			System.out.println("[E][LOAD PROPERTY FILE]");
			System.out.println("[E]\tProperty file not found.");
			System.out.println("--------------------------------------------------------------------------------");
			
			result = false;
			
		} else {
			
			Properties properties = new Properties();
			FileInputStream fis = null;
			try {
			    fis = new FileInputStream(propertyFile);
				properties.load(fis);
				// True only when at least one key was read; an empty file counts as a failure just
				// like an I/O error.
				result = !properties.isEmpty();
			} catch (Exception e) {
				System.out.println("[E][LOAD PROPERTY FILE]");
				System.out.println("[E]\t- " + e.getMessage());
				System.out.println("--------------------------------------------------------------------------------");
				
				result = false;
				
			} finally {
				try {
					// A failure on close is swallowed because the properties are already in
					// memory.
					if (fis != null) fis.close();
				} catch (Exception e) {
					;
				} finally {
					fis = null;
				}
			}

			// An empty or unreadable file skips all parsing, every field keeps its initial value
			// and ChangePwd leaves the file as it is.
			if (result){
				
				try
				{
					// osCharset must be resolved before the other fields: Properties.load reads
					// bytes as ISO-8859-1, and the convertCharSet calls below reinterpret those
					// values in osCharset.
					osCharset = properties.getProperty("osCharset");
				}
				catch (Exception e)
				{
					osCharset = null;
				}
				finally
				{
					osCharset = Utility.blankToStr(osCharset, "KSC5601");
				}
				
				try
				{
					baseCharset = properties.getProperty("baseCharset");
				}
				catch (Exception e)
				{
					baseCharset = null;
				}
				finally
				{
					baseCharset = Utility.blankToStr(baseCharset,  "US7ASCII");
				}
				
				try
				{
					requestCharset = properties.getProperty("requestCharset");
				}
				catch (Exception e)
				{
					requestCharset = null;
				}
				finally
				{
					requestCharset = Utility.blankToStr(requestCharset);
				}
				
				try
				{
					// A missing key makes getProperty return null and equalsIgnoreCase throw, so
					// the catch supplies the value; only the text false, in any case, turns the
					// flag off.
					isDeflater = properties.getProperty("isDeflater").equalsIgnoreCase("false") ? false : true;
				}
				catch (Exception e)
				{
					isDeflater = true;
				}
				
				try
				{
					// Opposite sense to isDeflater: only the text true, in any case, sets the
					// flag, and any other text gives false.
					isUnicode = properties.getProperty("isUnicode").equalsIgnoreCase("true") ? true : false;
				}
				catch (Exception e)
				{
					isUnicode = true;
				}
				
				try
				{
					isBase64 = properties.getProperty("isBase64").equalsIgnoreCase("false") ? false : true;
				}
				catch (Exception e)
				{
					isBase64 = true;
				}
				
				try
				{
					utfData = properties.getProperty("utfData").equalsIgnoreCase("true") ? true : false;					
				}
				catch (Exception e)
				{
					utfData = true;
				}
				
				try
				{
					colDim = properties.getProperty("colDim");
				}
				catch (Exception e)
				{
					colDim = null;
				}
				finally
				{
					boolean isNormal = false;
					// Matching ignores case but stores the spelling from the list, so tab becomes
					// TAB; an unlisted value such as a comma falls back to ^t.
					colDim = Utility.blankToStr(colDim, "^t");
					String [] colDimKinds = {"^t", "^n", "TAB", "ENTER", "BACKSPACE", "CARRIAGE-RETURN", "FORM-FEED"};
					for (int inx = 0; inx < colDimKinds.length; inx++)
					{
						if (colDim.equalsIgnoreCase(colDimKinds[inx]))
						{
							colDim = colDimKinds[inx];
							isNormal = true;
							break;
						}		
					}
					
					if (!isNormal) {colDim = "^t";}
				}
					
				try
				{
					rowDim = properties.getProperty("rowDim");
				}
				catch (Exception e)
				{
					rowDim = null;
				}
				finally
				{
					boolean isNormal = false;
					// Uses the same list as colDim, with ^n as both the blank default and the
					// fallback for unlisted values.
					rowDim = Utility.blankToStr(rowDim, "^n");
					String [] rowDimKinds = {"^t", "^n", "TAB", "ENTER", "BACKSPACE", "CARRIAGE-RETURN", "FORM-FEED"};
					for (int inx = 0; inx < rowDimKinds.length; inx++)
					{
						if (rowDim.equalsIgnoreCase(rowDimKinds[inx]))
						{
							rowDim = rowDimKinds[inx];
							isNormal = true;
							break;
						}		
					}
					
					if (!isNormal) {rowDim = "^n";}
				}
				
				try
				{
					// Like isDeflater, only a value of false turns this off, and a missing key
					// keeps it on.
					info = properties.getProperty("info").equalsIgnoreCase("false") ? false : true;
				}
				catch (Exception e)
				{
					info = true;
				}
				
				try
				{
					// admin is kept exactly as stored and is never decoded here; a blank value
					// takes the fixed default.
					admin = Utility.blankToStr(properties.getProperty("admin"));
				}
				catch (Exception e)
				{
					admin = null;
				}
				finally
				{
					admin = Utility.blankToStr(admin, "YWRtaW4=");
				}
				
				try
				{
					adminImgUri = StrUtil.convertCharSet(properties.getProperty("adminImgUri"), "ISO-8859-1", osCharset);
				}
				catch (Exception e)
				{
					adminImgUri = null;
				}
				finally
				{
					// Only non-blank paths pass through getUbiPath; blank ones keep whatever the
					// conversion produced.
					adminImgUri = !Utility.isBlank(adminImgUri) ? Utility.getUbiPath(adminImgUri) : adminImgUri;	
				}
				
				try
				{
					connType = properties.getProperty("connType");
				}
				catch (Exception e)
				{
					connType = null;
				}
				finally
				{
					boolean isNormal = false;
					// Listed values get their canonical spelling; an unlisted one is chosen by
					// server type, lookup when wasType contains tomcat or resin, and nonlookup
					// otherwise.
					connType = Utility.blankToStr(connType, "lookup");
					String [] connTypeKinds = {"lookup", "nonlookup", "direct", "file"};
					for (int inx = 0; inx < connTypeKinds.length; inx++)
					{
						if (connType.equalsIgnoreCase(connTypeKinds[inx]))
						{
							connType = connTypeKinds[inx];
							isNormal = true;
							break;
						}		
					}
					
					if (!isNormal)
					{
						if (Utility.blankToStr(wasType).toLowerCase().indexOf("tomcat") != -1 || Utility.blankToStr(wasType).toLowerCase().indexOf("resin") != -1)
						{
							connType = "lookup";
						}
						else
						{
							connType = "nonlookup";
						}
					}
				}
				
				try
				{
					dbVendor = StrUtil.convertCharSet(properties.getProperty("dbVendor"), "ISO-8859-1", osCharset);
				}
				catch (Exception e)
				{
					dbVendor = null;
				}
				finally
				{
					dbVendor = Utility.blankToStr(dbVendor);
				}
				
				try
				{
					dbDriver = StrUtil.convertCharSet(properties.getProperty("dbDriver"), "ISO-8859-1", osCharset);
				}
				catch (Exception e)
				{
					dbDriver = null;
				}
				finally
				{
					dbDriver = Utility.blankToStr(dbDriver);
				}
				
				try
				{
					dbUrl = StrUtil.convertCharSet(properties.getProperty("dbUrl"), "ISO-8859-1", osCharset);
				}
				catch (Exception e)
				{
					dbUrl = null;
				}
				finally
				{
					dbUrl = Utility.blankToStr(dbUrl);
				}
				
				try
				{
					dbId = StrUtil.convertCharSet(properties.getProperty("dbId"), "ISO-8859-1", osCharset);
				}
				catch (Exception e)
				{
					dbId = null;
				}
				finally
				{
					dbId = Utility.blankToStr(dbId);
				}
				
				try
				{
					dbPw = StrUtil.convertCharSet(properties.getProperty("dbPw"), "ISO-8859-1", osCharset);
					// A value starting with this marker character holds a base64-encoded password.
					// The marker is stripped and the rest decoded. The marker expression must stay
					// identical to the one in SaveProperty, or saved passwords will not be recognised
					// on load. An empty dbPw makes charAt throw; the catch turns that into null
					// before blank normalisation.
					if (dbPw.charAt(0) == (char)(0XFF & ~0x5b))
					{
						dbPw = dbPw.substring(1);
						dbPw = StrUtil.base64Decript(dbPw);
					}
				}
				catch (Exception e)
				{
					dbPw = null;
				}
				finally
				{
					// Runs after both a successful decode and the catch, so an unmarked, marked or
					// failed value all end up blank-normalised.
					dbPw = Utility.blankToStr(dbPw);
				}
				
				try
				{
					licensePath = StrUtil.convertCharSet(properties.getProperty("licensePath"), "ISO-8859-1", osCharset);
				}
				catch (Exception e)
				{
					licensePath = null;
				}
				finally
				{
					// Same pattern as adminImgUri: each path value is converted and resolved
					// through getUbiPath only when not blank.
					licensePath = !Utility.isBlank(licensePath) ? Utility.getUbiPath(licensePath) : licensePath;
				}
				
				try
				{
					logPath = StrUtil.convertCharSet(properties.getProperty("logPath"), "ISO-8859-1", osCharset);
				}
				catch (Exception e)
				{
					logPath = null;
				}
				finally
				{
					logPath = !Utility.isBlank(logPath) ? Utility.getUbiPath(logPath) : logPath;
				}
				
				try
				{
					xslPath = StrUtil.convertCharSet(properties.getProperty("xslPath"), "ISO-8859-1", osCharset);
				}
				catch (Exception e)
				{
					xslPath = null;
				}
				finally
				{
					xslPath = !Utility.isBlank(xslPath) ? Utility.getUbiPath(xslPath) : xslPath;
				}
				
				try
				{
					cachePath = StrUtil.convertCharSet(properties.getProperty("cachePath"), "ISO-8859-1", osCharset);
				}
				catch (Exception e)
				{
					cachePath = null;
				}
				finally
				{
					cachePath = !Utility.isBlank(cachePath) ? Utility.getUbiPath(cachePath) : cachePath;
				}
				
				try
				{
					timeZone = properties.getProperty("timeZone");
				}
				catch (Exception e)
				{
					timeZone = null;
				}
				finally
				{
					boolean isNormal = false;
					// Accepts only whole-hour offsets from GMT-12 to GMT+12, ignoring case, so
					// gmt+5 becomes GMT+5, while GMT+5:30 or GMT+13 falls back to GMT+9.
					timeZone = Utility.blankToStr(timeZone, "GMT+9");
					String [] timeZoneKinds = {"GMT-12", "GMT-11", "GMT-10", "GMT-9", "GMT-8", "GMT-7", "GMT-6", "GMT-5", "GMT-4", "GMT-3", "GMT-2", "GMT-1", "GMT+0", "GMT+1", "GMT+2", "GMT+3", "GMT+4", "GMT+5", "GMT+6", "GMT+7", "GMT+8", "GMT+9", "GMT+10", "GMT+11", "GMT+12"};
					for (int inx = 0; inx < timeZoneKinds.length; inx++) {
						if (timeZone.equalsIgnoreCase(timeZoneKinds[inx])) {
							timeZone = timeZoneKinds[inx];
							isNormal = true;
							break;
						}
					}
					
					if (!isNormal) {timeZone = "GMT+9";}
				}
				
				try
				{
					// A missing or non-numeric value makes parseInt throw and gives 0; the finally
					// clamps negatives, so -5 also becomes 0.
					rowSize = Integer.parseInt(properties.getProperty("rowSize"));
				}
				catch (Exception e)
				{
					rowSize = 0;
				}
				finally
				{
					rowSize = (rowSize < 0) ? 0 : rowSize;
				}
				
				try
				{
					// backupStyle must be resolved before backupPattern, because backupStyle
					// decides which of two formats the pattern is checked against.
					backupStyle = properties.getProperty("backupStyle");
				}
				catch (Exception e)
				{
					backupStyle = null;
				}
				finally
				{	
					boolean isNormal = false;
					backupStyle = Utility.blankToStr(backupStyle, "date");
					String [] backupStyleKinds = {"date", "file"};
					for (int inx = 0; inx < backupStyleKinds.length; inx++) {
						if (backupStyle.equalsIgnoreCase(backupStyleKinds[inx])) {
							backupStyle = backupStyleKinds[inx];
							isNormal = true;
							break;
						}
					}
					
					if (!isNormal) backupStyle = "date";
				}
				
				try
				{
					// Same parse and clamp as rowSize: missing, non-numeric or negative values
					// give 0.
					backupSize = Integer.parseInt(properties.getProperty("backupSize"));
				}
				catch (Exception e)
				{
					backupSize = 0;
				}
				finally
				{
					backupSize = (backupSize < 0) ? 0 : backupSize;
				}
				
				try
				{
					backupPattern = properties.getProperty("backupPattern");
				}
				catch (Exception e)
				{
					backupPattern = null;
				}
				finally
				{
					// backupStyle cannot be null here because its own finally block always assigns
					// date or file.
					if (backupStyle.equals("date")) {
						boolean isNormal = false;
						// Date style: the pattern must match a listed format, ignoring case, so
						// YYYY-MM becomes yyyy-MM and anything unlisted becomes yyyy-MM-dd.
						backupPattern = Utility.blankToStr(backupPattern, "yyyy-MM-dd");
						String [] backupPatternKinds = {"yyyy-MM", "yyyy-ww", "yyyy-MM-dd", "yyyy-MM-dd-HH", "yyyy-MM-dd-HH-mm"};
						for (int inx = 0; inx < backupPatternKinds.length; inx++) {
							if (backupPattern.equalsIgnoreCase(backupPatternKinds[inx])) {
								backupPattern = backupPatternKinds[inx];
								isNormal = true;
								break;
							}
						}
						
						if (!isNormal) backupPattern = "yyyy-MM-dd";
					} else {
						boolean isNormal = false;
						int scale = 1;
						String unit = "MB";
						// Size style: the pattern is a count followed by a two-letter unit in any
						// case; for 20mb, mb is found at index 2, which equals length 4 minus 2,
						// so the scale is 20 and the result is 20MB.
						backupPattern = Utility.blankToStr(backupPattern, "1MB");
						String [] backupPatternKinds = {"kb", "kB", "Kb", "KB", "mb", "mB", "Mb", "MB", "gb", "gB", "Gb", "GB"};
						for (int inx = 0; inx < backupPatternKinds.length; inx++) {
							// the size unit must be the last two characters
							if (backupPattern.indexOf(backupPatternKinds[inx]) != -1 && backupPattern.length()-2 == backupPattern.indexOf(backupPatternKinds[inx])) {
								try {
									// A non-numeric, empty or zero prefix gives scale 1, so xGB
									// becomes 1GB, a bare MB becomes 1MB and 0kb becomes 1KB.
									scale = Integer.parseInt(backupPattern.substring(0, backupPattern.indexOf(backupPatternKinds[inx])));
								} catch (Exception e) {
									scale = 1;
								} finally {
									scale = (scale <= 0) ? 1 : scale; 
								}
								
								unit = backupPatternKinds[inx].toUpperCase();
								isNormal = true;
								break;
							}
						}
						
						// A value with no unit at its end, such as 20 or 5KBx, falls back to 1MB.
						if (!isNormal) {
							backupPattern = "1MB";
						} else {
							backupPattern = new StringBuffer().append(scale).append(unit).toString();
						}
					}
				}
				
				try
				{
					// Debug output is enabled only by the text true, in any case; a missing key
					// leaves it off.
					debug = properties.getProperty("debug").equalsIgnoreCase("true") ? true : false;
				}
				catch (Exception e)
				{
					debug = false;
				}
				
				try
				{
					drmLoadType = properties.getProperty("drmLoadType");
				}
				catch (Exception e) 
				{
					drmLoadType = null;
				}
				finally
				{
					boolean isNormal = false;
					// Same canonicalising lookup as connType, with nonCache as both the default
					// and the fallback.
					drmLoadType = Utility.blankToStr(drmLoadType, "nonCache");
					String [] drmLoadTypeKinds = {"nonCache", "cache"};
					for (int inx = 0; inx < drmLoadTypeKinds.length; inx++)
					{
						if (drmLoadType.equalsIgnoreCase(drmLoadTypeKinds[inx]))
						{
							drmLoadType = drmLoadTypeKinds[inx];
							isNormal = true;
							break;
						}		
					}
					
					if (!isNormal) {drmLoadType = "nonCache";}
				}
				
				try
				{
					drmConfigFilePath = StrUtil.convertCharSet(properties.getProperty("drmConfigFilePath"), "ISO-8859-1", osCharset);
				}
				catch (Exception e)
				{
					drmConfigFilePath = null;
				}
				finally
				{
					// Resolved through getUbiPath only when not blank, the same rule as the other
					// paths.
					drmConfigFilePath = !Utility.isBlank(drmConfigFilePath) ? Utility.getUbiPath(drmConfigFilePath) : drmConfigFilePath;
				}
				
				try
				{
					ubidaemonIp = properties.getProperty("ubidaemonIp");
				}
				catch (Exception e)
				{
					ubidaemonIp = null;
				}
				finally
				{
					// A blank or missing address defaults to localhost.
					ubidaemonIp = Utility.blankToStr(ubidaemonIp, "localhost");
				}
				
				try
				{
					// For example, abc, an empty value or 0 each end as 6996, through the catch or
					// through the finally clamp.
					ubidaemonPort = Integer.parseInt(properties.getProperty("ubidaemonPort"));
				}
				catch (Exception e)
				{
					ubidaemonPort = 6996;
				}
				finally
				{
					ubidaemonPort = ubidaemonPort <= 0 ? 6996 : ubidaemonPort;
				}
				
			}
		}
		
		// The fields are assigned only when result is true, so a false return means they still
		// hold their initialisers or values from an earlier load.
		return result;
	}
	
	/**
	 * Returns false without touching the file when nothing was loaded, and otherwise returns
	 * SaveProperty's result.
	 */
	public boolean ChangePwd(String property, String value){
		boolean result = false;	
		
		// loadProperty sets osCharset first; without it nothing was loaded and the file stays.
		if (osCharset == null) return result;
		// admin is stored encoded without the marker. dbPw holds the clear password, as
		// loadProperty decodes it, and SaveProperty writes it encoded with the marker prefix. Any
		// other property name changes nothing and simply rewrites the file from the loaded fields.
		if (property.equals("admin")){
			// The new admin value is encoded before storing, matching the form loadProperty keeps
			// without decoding.
			admin = StrUtil.base64Encript(Utility.blankToStr(value));
		}else if(property.equals("dbPw")){
			dbPw = Utility.blankToStr(value);
		}
		
		result = SaveProperty();
		
		return result;
	}
	
	/**
	 * SaveProperty
	 * <pre>
	 * 이 메서드는 ubigateway.property 파일을 저장한다. 
	 * </pre>
	 * 
	 * @return boolean
	 */
	public boolean SaveProperty() {
		
		boolean result = false;
		FileWriter writer = null;
		
		try
		{
			// Init
			StringBuffer sb = new StringBuffer();
			
			sb.append("### UbiGateway Configuration ###").append(NL);
			
			sb.append("# Basic Info").append(NL);
			sb.append("osCharset=" + osCharset).append(NL);
			sb.append("baseCharset=" + baseCharset).append(NL);
			sb.append("requestCharset=" + requestCharset).append(NL);			
			sb.append("isDeflater=" + isDeflater).append(NL);
			sb.append("isUnicode=" + isUnicode).append(NL);
			sb.append("isBase64=" + isBase64).append(NL);
			sb.append("utfData=" + utfData).append(NL);
			sb.append("colDim=" + colDim).append(NL);
			sb.append("rowDim=" + rowDim).append(NL);
			sb.append("info=" + info).append(NL);
			sb.append("admin=" + admin).append(NL);
			sb.append("adminImgUri=" + adminImgUri).append(NL);
			
			sb.append("# Db Info").append(NL);
			sb.append("connType=" + connType).append(NL);
			sb.append("dbVendor=" + dbVendor).append(NL);
			sb.append("dbDriver=" + dbDriver).append(NL);
			sb.append("dbUrl=" + dbUrl).append(NL);
			sb.append("dbId=" + dbId).append(NL);
			// the marker character flags an encoded password
			char marker = (char)(0XFF & ~0x5b);
			Character tempMarker = new Character(marker);
			// A blank password is written as an empty value; on the next load charAt throws on it,
			// the catch sets null and blank normalisation runs as usual.
			sb.append("dbPw=" + (Utility.isBlank(dbPw) ? "" : tempMarker.toString()+ StrUtil.base64Encript(dbPw))).append(NL);
			
			sb.append("# Path Info").append(NL);
			sb.append("licensePath=" + licensePath).append(NL);
			sb.append("logPath=" + logPath).append(NL);
			sb.append("xslPath=" + xslPath).append(NL);
			sb.append("cachePath=" + cachePath).append(NL);
			
			sb.append("# Log Info").append(NL);
			sb.append("timeZone=" + timeZone).append(NL);
			sb.append("rowSize=" + rowSize).append(NL);
			sb.append("backupStyle=" + backupStyle).append(NL);
			sb.append("backupPattern=" + backupPattern).append(NL);
			sb.append("backupSize=" + backupSize).append(NL);
			sb.append("debug=" + debug).append(NL);
			
			sb.append("# Drm Info").append(NL);
			sb.append("drmLoadType=" + drmLoadType).append(NL);
			sb.append("drmConfigFilePath=" + drmConfigFilePath).append(NL);
			
			sb.append("# UbiDaemon Info").append(NL);
			sb.append("ubidaemonIp=" + ubidaemonIp).append(NL);
			sb.append("ubidaemonPort=" + ubidaemonPort);
			
			// Set before the write so that only a write failure clears it; an exception while
			// building the text leaves it false.
			result = true;
			
			try
			{
				// Uses filepath directly rather than propertyFile, and FileWriter encodes with the
				// platform default charset.
				writer = new FileWriter(new File(filepath + SLASH + PROPERTY));
				writer.write(sb.toString(), 0, sb.toString().length());
				writer.close();
			}
			catch (Exception e)
			{
				result = false;
				System.out.println("[E][UBIADMIN PROPERTY SAVE]");
				System.out.println("[E]\t- " + e.getMessage());
				System.out.println("--------------------------------------------------------------------------------");
			}
			finally
			{
				// Closing again after a normal close has no effect; this close matters when write
				// threw before the first close.
				try { if (writer != null) writer.close(); } catch (Exception e) {}
				writer = null;
			}
			
		}
		catch (Exception e)
		{
			// Reached only when building the text fails; result keeps its initial false.
			System.out.println("[E][UBIADMIN PROPERTY SAVE]");
			System.out.println("[E]\t- " + e.getMessage());
			System.out.println("--------------------------------------------------------------------------------");
		}
		
		return result;
		
	}
	
}

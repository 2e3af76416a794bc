package com.zalnoren.mbs.impl.network.generic;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.MonitoredRuntimeService;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

/** Support for executing commands, files copy ... */
@SuppressWarnings({"rawtypes", "unchecked"})
final class Scripts {

  /** Used DB root alias. */
  private static final String DB_ALIAS = "networkmanager.provider.java";

  /** Path is node name (absolute path regarding the root). */
  private static final String[] DB_NAME_LAST_MODIFIED = {
    "bundleLastModified"
  };
  /**
   * Bundle ID is the node name (absolute path regarding the root).
   * Receives in run-time the current bundle ID.
   */
  private static final String[] DB_NAME_BUNDLE_LAST_MODIFIED = {
    DB_NAME_LAST_MODIFIED[0], null
  };
  /** The bundle ID index. */
  private static final int DB_BUNDLE_LAST_MODIFIED_INDEX = 1;

  /** Whether the commands can be executed at all. */
  private static final String PROP_COMMANDS_ENABLE = "mbs.network.commands.enable";

  // When set, scripts are used from this directory as they are, with no copying and no update
  // check.
  private static final String PROP_NETWORK_COMMANDS_ROOT = "mbs.network.commands.root";

  /** Execution type: 1-MonitoredProcess, 2-TerminalMonitoredProcess, 3-Runtime, 4-MonitoredRuntimeService  */
  private static final String PROP_EXEC_TYPE = "mbs.network.commands.execType";

  /** The command that sets necessary read/execute rights to files. */
  private static final String PROP_CHMOD_COMMAND = "mbs.network.commands.chmod";

  /** If not specified by user, the default scripts are not extended with suffix. */
  private static final String PROP_NETWORK_COMMANDS_SUFFIX = "mbs.network.commands.suffix";

  // Each name is the map key, the resource name under /res/ext/ or /res/, and, with the suffix,
  // the file name under the scripts root.
  final static String NETWORKADAPTERPROVIDER_GET_ADAPTERS = "NetworkAdapterProvider_getNetworkAdapters";

  final static String NETWORKADAPTER_GET_ACCESS_TYPE = "NetworkAdapter_getAccessType";
  final static String NETWORKADAPTER_GET_NETWORK_TYPE = "NetworkAdapter_getNetworkType";
  final static String NETWORKADAPTER_ENABLE = "NetworkAdapter_enable";
  final static String NETWORKADAPTER_DISABLE = "NetworkAdapter_disable";
  final static String NETWORKADAPTER_ISENABLED = "NetworkAdapter_isEnabled";
  final static String NETWORKADAPTER_ISLINKED = "NetworkAdapter_isLinked";
  final static String NETWORKADAPTER_ISLOOPBACK = "NetworkAdapter_isLoopback";
  final static String NETWORKADAPTER_ISVIRTUAL = "NetworkAdapter_isVirtual";

  final static String NETWORKADAPTER_GETADAPTERPROPERTIES = "NetworkAdapter_getAdapterProperties";
  final static String NETWORKADAPTER_GETALLSUPPORTEDPROPERTIES = "NetworkAdapter_getAllSupportedProperties";
  final static String NETWORKADAPTER_GETALLWRITABLEPROPERTIES = "NetworkAdapter_getAllWritableProperties";

  final static String NETWORKCONNECTION_GETCONNECTIONTYPE = "NetworkConnection_getConnectionType";
  final static String NETWORKCONNECTION_ENABLE = "NetworkConnection_enable";
  final static String NETWORKCONNECTION_DISABLE = "NetworkConnection_disable";
  final static String NETWORKCONNECTION_ISENABLED = "NetworkConnection_isEnabled";
  final static String NETWORKCONNECTION_ISCONNECTED = "NetworkConnection_isConnected";
  final static String NETWORKCONNECTION_GETCURRENTSTATUS = "NetworkConnection_getCurrentStatus";
  final static String NETWORKCONNECTION_GETALLSUPPORTEDPROPERTIES = "NetworkConnection_getAllSupportedProperties";
  final static String NETWORKCONNECTION_GETALLWRITABLEPROPERTIES = "NetworkConnection_getAllWritableProperties";
  final static String NETWORKCONNECTION_SETPROPERTIES = "NetworkConnection_setProperties";


  final static String WLANADAPTER_SCAN = "WLANAdapter_scan";

  final static String WLANACCESSPOINT_GETPROPERTIES = "WLANAccessPoint_getProperties";


  /** The root dir to scripts. */
  private static String SCRIPTS_ROOT;

  /**
   * Execution type:
   * <ul>
   * <li> 1-MonitoredProcess
   * <li> 2-TerminalMonitoredProcess
   * <li> 3-Runtime
   * <li> 4-MonitoredRuntimeService
   * </ul>
   * */
  private static int commandsVariant;

  // The suffix is added to the file path only. Resources are looked up by the bare script name.
  private static String commandsSuffix;



  private static BundleContext bc;

  /** Contains the script names as keys and their file locations as values, filled by initScripts(). */
  private static HashMap scripts;

  // These fields cache the classes resolved by loadClass, so each name is loaded once.
  static Class monitoredRuntimeServiceClass;
  static Class fileClass;
  static Class dbManagerClass;
  static Class packageAdminClass;

  /**
   * Formats the provided objects as "Object1" "Object2" ..., each element
   * surrounded by " and separated by a space.
   */
  static String arrayToString(Object[] array) {
    // null gives "". A null element appears as "null" inside quotes, so {"a", null} gives "a"
    // "null".
    if (array == null) {
      return "";
    }
    StringBuffer strBuffer = new StringBuffer();
    for (int i = 0; i < array.length; i++) {
      if (i != 0) {
        strBuffer.append(' ');
      }
      strBuffer.append('"').append(String.valueOf(array[i])).append('"');
    }
    return strBuffer.toString();
  }

  static Dictionary processProperties(String [] pairs){
    if(null==pairs)
      return null;
    Dictionary props = new Hashtable();
    for(int i=0;i<pairs.length;i++){
      StringBuffer pair=new StringBuffer(pairs[i]);
      //remove the escape characters and find the first unescaped '='
      boolean isEscaped=false;
      int index = -1;
      // A backslash is deleted and the loop index stays put, so the character that slides into its
      // place is taken literally and then skipped. Only the first unescaped '=' splits key from
      // value. For example, a\=b=c gives key "a=b" and value "c", and x\\=1 gives key "x\" and
      // value "1". A trailing backslash is simply dropped.
      for(int jj=0;jj<pair.length();){
        if(isEscaped){
          isEscaped=false;
        }else if(pair.charAt(jj)=='\\'){
          isEscaped=true;
          pair.delete(jj,jj+1);
        }else if(index == -1 && pair.charAt(jj)=='='){
          index = jj;
        }
        if(!isEscaped)
          jj++;
      }
      if(-1!=index){
        String key=pair.substring(0,index);
        String value=pair.substring(index+1);
        // Pairs with an empty key or value are skipped, as are pairs with no unescaped '='.
        if(0==key.length() || 0==value.length())
          continue;
        props.put(key,value);
      }
    }
    // The result is null both for null input and when no pair survives.
    return props.isEmpty()?null:props;
  }

  // init must have run first, because scripts is null until then.
  static boolean existsScript(String scriptVar) {
    return scripts.containsKey(scriptVar);
  }


  /**
   * Try to execute the script stored in the map.
   *
   * @param scriptName
   * @param params
   */
  static void runScript(final String scriptName, final Object[] params){
    try {
      if(existsScript(scriptName)) {
        String command = (String) scripts.get(scriptName);
        // No output is collected here; only the exit status decides whether an error is logged.
        if(!runCommand(getArgs(command, params), null)) {
          GenericActivator.error("Exception while executing command: '" + scriptName + "' for parameters: " + arrayToString(params), null);
        }
      }
    } catch(Exception e) {
      // something went wrong
      GenericActivator.error("Exception while executing command: '" + scriptName + "' for parameters: " + arrayToString(params), e);
    }
  }

  /**
   *
   * @param scriptName
   * @param params
   * @return - null in case of error.
   */
  static String[] execScript(final String scriptName, final Dictionary params){
    // Each entry becomes name=value with no escaping. Keys and values must be Strings, or the cast
    // fails.
    String[] pairs=new String[params.size()];
    int i=0;
    for (Enumeration keys=params.keys();keys.hasMoreElements();){
      final String propName=(String)keys.nextElement();
      final String propValue=(String)params.get(propName);
      pairs[i++]=propName+'='+propValue;
    }
    return execScript(scriptName,pairs);
  }

  /**
   *
   * @param scriptName
   * @param params
   * @return - null in case of error.
   */
  static String[] execScript(final String scriptName, final Object[] params){
    try {
      if(!existsScript(scriptName)) {
        // no executable commands, there is no such a script
        return null;
      }
      String command = (String) scripts.get(scriptName);
      ArrayList result = new ArrayList();
      // The exit status is ignored, so the output lines are returned even when the command failed.
      // null comes only from an unknown script or an exception.
      runCommand(getArgs(command, params), result);
      return (String[])result.toArray(new String[result.size()]);
    } catch(Exception e) {
      // something goes wrong
      GenericActivator.error("Exception while executing command: '" + scriptName + "' for parameters: " + arrayToString(params), e);
    }
    return null;
  }

 /**
   * Run the command with the given arguments. <p>
   * The command string is split by spaces and the arguments are appended after it.
   *
   * @param command
   * @param arguments
   *  the arguments
   *
   * @return true - the command status==0; false - status!=0.
   */
  private static boolean runCommand(String command, String[] arguments) throws Exception {
    if (GenericActivator.debug) {
      GenericActivator.debug("Run command: " + command);
    }
    // The command is split on single spaces, and the arguments follow unchanged. For example,
    // "chmod 0700" with {"/a","/b"} runs {"chmod","0700","/a","/b"}. arguments must not be null.
    StringTokenizer tok=new StringTokenizer(command," ");
    int fl=tok.countTokens();

    // append the arguments to the end of args
    String[] args = new String[fl+arguments.length];
    for(int i=0;i<fl;i++)
      args[i]=tok.nextToken();
    System.arraycopy(arguments, 0, args, fl, arguments.length);

    return runCommand(args,null);
  }

  /**
   * Gets the executable command arguments.
   *
   * @param scriptName
   * @param params
   */
  private static String[] getArgs(final String scriptName, final Object[] params) {
    String[] arguments;

    // Elements of params are copied into a String[], so a non-String element raises
    // ArrayStoreException. The callers catch it and log it.
    if((params != null) && (params.length != 0)) {
      arguments = new String[params.length+1];
      System.arraycopy(params, 0, arguments, 1, params.length);
      arguments[0] = scriptName;
    } else {
      arguments = new String[] {scriptName};
    }
    return arguments;
  }

  /**
   * Run the command with the given args. <p>
   * The command is the first element in the args array.
   *
   * @param args
   *  the command with the given arguments.
   * @param result
   *  receives the output lines, if not null.
   *
   * @return true - the command status==0; false - otherwise.
   */
  private static boolean runCommand(String[] args, final List result) throws Exception {

    final String fullCommand=arrayToString(args);
    final long EXEC_OBSERVER_SLEEP_TIME=1000L;
    // contains the code that denotes the result of execution
    boolean returnStatus = false;

    Object runningProcess = null;
    BufferedReader reader = null;
    String line = null;
    int totalLines = 0;

    if((commandsVariant == 1) || (commandsVariant == 2)){
      TerminalMonitoredProcessCallback procCallback = new TerminalMonitoredProcessCallback() {
        public void onErrLine(String line, TerminalMonitoredProcess process) {
          GenericActivator.error("NativeProcess error: "+fullCommand+" -> "+line);
        }
        public void onOutLine(String line, TerminalMonitoredProcess process) {
          if(GenericActivator.debug)
            GenericActivator.debug("NativeProcess output: "+fullCommand+" -> "+line);
          // Callback lines are added untrimmed, and only when a result list was given.
          if(result!=null)
            result.add(line);
        }
        public void onClose(MonitoredProcess process) {
          int exitValue=process.exitValue();
          if(GenericActivator.debug)
            GenericActivator.debug("NativeProcess: close with exitValue="+exitValue+", "+fullCommand);
        }
        public void onCloseHang(MonitoredProcess process) {
          int exitValue=process.exitValue();
          if(GenericActivator.debug)
            GenericActivator.debug("NativeProcess: closeHang with exitValue="+exitValue+", "+fullCommand);
        }
      };

      Process proc=null;
      if(commandsVariant == 1){
        proc=new MonitoredProcess(args, EXEC_OBSERVER_SLEEP_TIME, true, procCallback);
        reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      }else{
        // Variant 2 has no reader here. Its output reaches the caller only through the callback's
        // onOutLine, and those lines are not trimmed.
        proc=new TerminalMonitoredProcess(args,EXEC_OBSERVER_SLEEP_TIME,true,procCallback);
      }
      runningProcess = proc;

    } else if(commandsVariant == 3){
      // The args array is passed to Runtime.exec as it is, without further splitting.
      Process proc=Runtime.getRuntime().exec(args);
      reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      runningProcess = proc;

    } else if(commandsVariant == 4){
      // The service is looked up again on every call, and a missing service raises
      // RuntimeException.
      ServiceReference ref = bc.getServiceReference( (monitoredRuntimeServiceClass == null ? (monitoredRuntimeServiceClass = loadClass("com.zalnoren.util.process.MonitoredRuntimeService")) : monitoredRuntimeServiceClass).getName() );
      MonitoredRuntimeService runtime = (MonitoredRuntimeService) bc.getService(ref);
      if (runtime!=null) {
        try {
          Process proc = runtime.exec(args, null, null);
          reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
          runningProcess = proc;
        } finally {
          bc.ungetService(ref);
        }
      } else {
        throw new RuntimeException("No service: " + (monitoredRuntimeServiceClass == null ? (monitoredRuntimeServiceClass = loadClass("com.zalnoren.util.process.MonitoredRuntimeService")) : monitoredRuntimeServiceClass).getName());
      }
    }

    // An IOException on the first read is treated as no output.
    try {
      if (reader!=null)
        line = reader.readLine();
    }catch (IOException e2){
    }
    // Stderr is read only when stdout gave no first line. It is logged and does not change the
    // returned status, which comes only from the exit value.
    if(line == null){
      if(runningProcess == null) {
        // This is reached only when the variant matched none of the branches above.
        throw new RuntimeException("Not created process for command " + fullCommand);
      }
      // there is no output so try to read the errors from the stream
      BufferedReader errReader=new BufferedReader(new InputStreamReader(((Process) runningProcess).getErrorStream()));
      String errText="";
      String errline = null;
      try {
        errline = errReader.readLine();
      } catch (IOException e2) {
      }
      for(;errline!=null;errline = errReader.readLine() ) {
        errText += errline + "\n";
      }
      if(errText.length() > 0){
        GenericActivator.error("Error in command '" + fullCommand + "': \n" + errText, new RuntimeException());
      }
    }
    // get the results
    if(result != null) {
      while(line!=null) {
        // Lines read here are trimmed. totalLines counts only these lines, not the ones added by
        // the callback.
        line = line.trim();
        result.add(line);
        line = reader.readLine();
        totalLines++;
      }
      if((result.size() > 0) && (GenericActivator.debug)) {
        GenericActivator.debug("Command output ["+totalLines+"] lines: "+result);
      }
    }

    // waitFor blocks until the process ends. destroy runs only after the exit value has been
    // taken.
    if(runningProcess!=null){
      ((Process) runningProcess).waitFor();
      returnStatus=((Process) runningProcess).exitValue()==0;
      ((Process) runningProcess).destroy();
    }
    return returnStatus;
  }


  /**
   * Initializes the map scripts with found files.
   *
   * If a file, needed by any of the bundle services, is removed, it will be searched in the script resources
   * <p>If still not found - it is removed from the scripts.
   */
  static void init(BundleContext bc) throws Exception {
    Scripts.bc=bc;
    scripts = new HashMap();
    // The map is reset before this check, so when commands are disabled every script lookup fails:
    // runScript does nothing and execScript returns null.
    if(!PropertyUtils.getBoolean(bc,PROP_COMMANDS_ENABLE))
      return;
    // A non-numeric value throws NumberFormatException out of init. Values other than 1 to 4 are
    // accepted here but make every run fail with "Not created process".
    commandsVariant=Integer.parseInt(PropertyUtils.getProperty(bc,PROP_EXEC_TYPE,"1"));
    commandsSuffix=PropertyUtils.getProperty(bc,PROP_NETWORK_COMMANDS_SUFFIX,"");
    SCRIPTS_ROOT=PropertyUtils.getProperty(bc,PROP_NETWORK_COMMANDS_ROOT);
    File bundleRootFile = null;
    if (SCRIPTS_ROOT==null){
      //getDataFile does not create the directory if missing
      bundleRootFile=bc.getDataFile("scripts");
      SCRIPTS_ROOT=bundleRootFile.getAbsolutePath();
      if(bundleRootFile.exists()) {
        // if the script source is updated, delete the files => recreate the files
        if(isScriptSourceUpdated(bc)){
          cleanObsoleteScripts(bundleRootFile);
        }
      }else if(!bundleRootFile.mkdir()){
        GenericActivator.error("Cannot create scripts dir: "+bundleRootFile.getAbsolutePath(),null);
        return;
      }
    }
    initScripts();
    boolean setExecutable=false;
    for(Iterator iter = scripts.entrySet().iterator();iter.hasNext();) {
      Map.Entry entry=(Map.Entry)iter.next();
      final File scriptFile = new File((String)entry.getValue());
      if(!scriptFile.exists()){
        // copy the missing script from the bundle resources, only into the bundle data dir
        final boolean success = bundleRootFile!=null && createScript((String)entry.getKey(), scriptFile);
        if(success)
          setExecutable=true;
        else
          iter.remove();
      }
    }
    if(setExecutable){
      // Every script goes through this, not just the newly copied ones. A failure here can
      // therefore delete and unregister scripts that already existed.
      setExecutable(scripts.values());
    }
  }

  /**
   * Adds the constants to the scripts.
   */
  private static void initScripts() {

    // NetworkAdapterProvider
    scripts.put(NETWORKADAPTERPROVIDER_GET_ADAPTERS, SCRIPTS_ROOT+File.separator+NETWORKADAPTERPROVIDER_GET_ADAPTERS + commandsSuffix);

    // NetworkAdapter
    scripts.put(NETWORKADAPTER_GET_ACCESS_TYPE, SCRIPTS_ROOT+File.separator+NETWORKADAPTER_GET_ACCESS_TYPE + commandsSuffix);
    scripts.put(NETWORKADAPTER_GET_NETWORK_TYPE, SCRIPTS_ROOT+File.separator+NETWORKADAPTER_GET_NETWORK_TYPE + commandsSuffix);
    scripts.put(NETWORKADAPTER_ENABLE, SCRIPTS_ROOT+File.separator+NETWORKADAPTER_ENABLE + commandsSuffix);
    scripts.put(NETWORKADAPTER_DISABLE, SCRIPTS_ROOT+File.separator+NETWORKADAPTER_DISABLE + commandsSuffix);
    scripts.put(NETWORKADAPTER_ISENABLED, SCRIPTS_ROOT+File.separator+NETWORKADAPTER_ISENABLED + commandsSuffix);
    scripts.put(NETWORKADAPTER_ISLINKED, SCRIPTS_ROOT+File.separator+NETWORKADAPTER_ISLINKED + commandsSuffix);
    scripts.put(NETWORKADAPTER_ISLOOPBACK, SCRIPTS_ROOT+File.separator+NETWORKADAPTER_ISLOOPBACK + commandsSuffix);
    scripts.put(NETWORKADAPTER_ISVIRTUAL, SCRIPTS_ROOT+File.separator+NETWORKADAPTER_ISVIRTUAL + commandsSuffix);

    scripts.put(NETWORKADAPTER_GETADAPTERPROPERTIES, SCRIPTS_ROOT+File.separator+NETWORKADAPTER_GETADAPTERPROPERTIES + commandsSuffix);
    scripts.put(NETWORKADAPTER_GETALLSUPPORTEDPROPERTIES, SCRIPTS_ROOT+File.separator+NETWORKADAPTER_GETALLSUPPORTEDPROPERTIES + commandsSuffix);
    scripts.put(NETWORKADAPTER_GETALLWRITABLEPROPERTIES, SCRIPTS_ROOT+File.separator+NETWORKADAPTER_GETALLWRITABLEPROPERTIES + commandsSuffix);

    // NetworkConnection
    scripts.put(NETWORKCONNECTION_GETCONNECTIONTYPE, SCRIPTS_ROOT+File.separator+NETWORKCONNECTION_GETCONNECTIONTYPE + commandsSuffix);
    scripts.put(NETWORKCONNECTION_ENABLE, SCRIPTS_ROOT+File.separator+NETWORKCONNECTION_ENABLE + commandsSuffix);
    scripts.put(NETWORKCONNECTION_DISABLE, SCRIPTS_ROOT+File.separator+NETWORKCONNECTION_DISABLE+ commandsSuffix);
    scripts.put(NETWORKCONNECTION_ISENABLED, SCRIPTS_ROOT+File.separator+NETWORKCONNECTION_ISENABLED + commandsSuffix);
    scripts.put(NETWORKCONNECTION_ISCONNECTED, SCRIPTS_ROOT+File.separator+NETWORKCONNECTION_ISCONNECTED + commandsSuffix);
    scripts.put(NETWORKCONNECTION_GETCURRENTSTATUS, SCRIPTS_ROOT+File.separator+NETWORKCONNECTION_GETCURRENTSTATUS + commandsSuffix);

    scripts.put(NETWORKCONNECTION_GETALLSUPPORTEDPROPERTIES, SCRIPTS_ROOT+File.separator+NETWORKCONNECTION_GETALLSUPPORTEDPROPERTIES + commandsSuffix);
    scripts.put(NETWORKCONNECTION_GETALLWRITABLEPROPERTIES, SCRIPTS_ROOT+File.separator+NETWORKCONNECTION_GETALLWRITABLEPROPERTIES + commandsSuffix);
    scripts.put(NETWORKCONNECTION_SETPROPERTIES, SCRIPTS_ROOT+File.separator+NETWORKCONNECTION_SETPROPERTIES + commandsSuffix);


    // WLANAdapter
    scripts.put(WLANADAPTER_SCAN, SCRIPTS_ROOT+File.separator+WLANADAPTER_SCAN + commandsSuffix);

    // WLANAccessPoint
    scripts.put(WLANACCESSPOINT_GETPROPERTIES, SCRIPTS_ROOT+File.separator+WLANACCESSPOINT_GETPROPERTIES + commandsSuffix);

  }



  /**
   * Creates a script file to the target root directory.
   *
   * @param script
   *   the script resource name.
   * @param output
   *   the target file.
   */
  private static boolean createScript(String script, File output) {
    BufferedReader inReader = null;
    PrintWriter outPrintWriter  = null;
    // look for the resource in the ext folder first
    try {
      // A resource under /res/ext/ takes precedence over the one under /res/.
      URL localResource = bc.getBundle().getResource( "/res/ext/".concat(script) );
      if(null == localResource){
        localResource = bc.getBundle().getResource( "/res/".concat(script) );
      }
      if(localResource == null) {
        return false;
      }
      inReader = new BufferedReader(new InputStreamReader(localResource.openStream()));
      // Create the executable script file
      outPrintWriter = new PrintWriter(new FileWriter(output));
      String tmpLine;
      while ((tmpLine = inReader.readLine()) != null) {
        // Lines are rewritten with the platform line separator.
        outPrintWriter.println(tmpLine);
      }
      if(GenericActivator.debug)
        GenericActivator.debug("Script file: " + localResource + " was copied as: " + output.getAbsolutePath());
    } catch (IOException ex) {
      GenericActivator.error("Error creating script file: " + script, ex);
      return false;
    } finally {
      if(inReader != null){
        try {
          inReader.close();
        } catch (IOException ex) {
          GenericActivator.error("Error closing stream script file: " + script,ex);
        }
      }
      if(outPrintWriter != null){
        outPrintWriter.close();
      }
    }
    return true;
  }

  /**
   * Sets read/execute rights to the files.
   *
   * @param files
   */
  private static void setExecutable(Collection files) {
    final ArrayList remains=new ArrayList(files.size());
    try {
      // The method is resolved by reflection. If it cannot be found, the outer catch sends every
      // file to the chmod fallback.
      final Method setExecutable= (fileClass == null ? (fileClass = loadClass("java.io.File")) : fileClass).getMethod("setExecutable",new Class[]{boolean.class,boolean.class});
      for(Iterator iter=files.iterator();iter.hasNext();){
          String file=(String) iter.next();
          try{
            // A false return is not inspected; only an exception moves a file to the fallback
            // list.
            setExecutable.invoke(new File(file), new Boolean[] {Boolean.TRUE,Boolean.TRUE});
          }catch(Exception ex){
            if(GenericActivator.debug)
              GenericActivator.debug("Could not call method 'File.setExecutable' for file "+file,ex);
            remains.add(file);
          }
      }
      // if throw exception go to catch and set rights for all files
    } catch (Exception ex) {
      if(GenericActivator.debug)
        GenericActivator.debug("Could not call method 'File.setExecutable'.",ex);
      remains.addAll(files);
    }
    if(!remains.isEmpty()){
      // set permissions to the files
      final String command = PropertyUtils.getProperty(bc,PROP_CHMOD_COMMAND,"chmod 0700");
      // if blank command do not change rights
      if(0==command.length())
        return;
      boolean success=false;
      try {
        success=runCommand(command,(String[]) remains.toArray(new String[remains.size()]));
        if(!success)
          GenericActivator.error("Setting execution permission failed: "+command,null);
      } catch (Exception ex) {
        GenericActivator.error("Setting execution permission failed: "+command,ex);
      }
      // When the fallback command fails or throws, every file left in the list is deleted.
      if(!success){
        // remove the files that could not be made executable
        for (int i = 0,size=remains.size(); i < size; i++) {
          if(!new File((String)remains.get(i)).delete()){
            GenericActivator.warning("Cannot delete: "+remains.get(i),null);
          }
        }
        // These are the values view of the scripts map, so removing the paths here also drops
        // their map entries, and existsScript then reports those scripts as absent.
        files.removeAll(remains);
      }
    }
  }

  private static void cleanObsoleteScripts(File scriptsRootFile) {
    if(GenericActivator.debug)
      GenericActivator.debug("Clean obsolete files in: "+scriptsRootFile.getAbsolutePath());
    File scriptFiles[] = scriptsRootFile.listFiles();
    if(null==scriptFiles || 0==scriptFiles.length)
      return;
    // Only direct entries are deleted and the results are ignored, so a non-empty subdirectory
    // stays.
    for(int i=0;i<scriptFiles.length;i++){
      scriptFiles[i].delete();
    }
  }

  /**
   * The procedure marks whether there is an update of the native script.
   * Stores the latest modified date of the bundles and fragments in DB.
   * Compares these dates with those received at the current run.
   *
   * @param bc
   *
   * @return
   * <br><code>true</code> if the fragment or the bundle is updated, new fragment installed,
   * a fragment uninstalled, or the DB cannot be accessed;
   * <br><code>false</code> if the DB manager or the package admin service is missing,
   * or there is no change.
   */
  private static boolean isScriptSourceUpdated(BundleContext bc) {

    final ServiceReference dbManagerSRef = bc.getServiceReference( (dbManagerClass == null ? (dbManagerClass = loadClass("com.zalnoren.mbs.services.db.DBManager")) : dbManagerClass).getName() );

    final DBManager dbManager = (null==dbManagerSRef)?null:(DBManager) bc.getService(dbManagerSRef);
    if(null == dbManager){
      if(GenericActivator.debug)
        GenericActivator.debug("The script source udpate is not checked, because there is no DB manager service.");
      // A missing service means the existing script files are kept as they are.
      return false;
    }

    final ServiceReference packageAdminSRef = bc.getServiceReference( (packageAdminClass == null ? (packageAdminClass = loadClass("org.osgi.service.packageadmin.PackageAdmin")) : packageAdminClass).getName());
    final PackageAdmin packageAdmin = (null==packageAdminSRef)?null:(PackageAdmin) bc.getService(packageAdminSRef);
    if(null == packageAdmin){
      bc.ungetService(dbManagerSRef);
      if(GenericActivator.debug)
        GenericActivator.debug("The script source udpate is not checked, because there is no PackageAdmin manager service.");
      return false;
    }

    DB db=null;
    try{
      db=dbManager.getCustomDB(DB_ALIAS);
      return isScriptSourceUpdated(bc.getBundle(),packageAdmin,db);
    }catch (IOException ioe){
      GenericActivator.error("DB cannot be accessed with alias: "+DB_ALIAS, ioe);
    }finally{
      if(null!=db){
        try {
          dbManager.ungetCustomDB(db);
        } catch (IOException ioe) {
          GenericActivator.error("Cannot unget the DB with alias"+DB_ALIAS, ioe);
        }
      }
      bc.ungetService(dbManagerSRef);
      bc.ungetService(packageAdminSRef);
    }
    // This is reached only after the DB access failed. Reporting an update makes init regenerate
    // the scripts.
    return true;
  }

  /**
   * Compares the stored modification times of the host bundle and its fragments
   * with the current ones and updates them in the DB.
   *
   * @param hostBundle
   * @param packageAdmin
   * @param db
   * @return
   * @throws IOException
   */
  private static boolean isScriptSourceUpdated(final Bundle hostBundle, final PackageAdmin packageAdmin, final DB db) throws IOException {

    // This static array is the shared DB path {"bundleLastModified", <bundle id>}, and its second
    // slot is overwritten before every DB call. Each call acts on whatever id was written last,
    // and concurrent callers would overwrite each other's path. For host bundle 5 the path is
    // {"bundleLastModified", "5"}.
    DB_NAME_BUNDLE_LAST_MODIFIED[DB_BUNDLE_LAST_MODIFIED_INDEX] = String.valueOf(hostBundle.getBundleId());
    //first run of the script source?
    boolean isStoredHostLastModified = db.isPresent(DB_NAME_BUNDLE_LAST_MODIFIED);
    boolean isUpdated = false;
    long bundleLastModified = hostBundle.getLastModified();
    if(isStoredHostLastModified) {
      //no new bundle install, but check if the bundle is updated (may there is a different content)
      if(bundleLastModified!=db.getLongValue(DB_NAME_BUNDLE_LAST_MODIFIED)){
        //update the time for the first run check of this store ID
        db.setValue(DB_NAME_BUNDLE_LAST_MODIFIED, bundleLastModified);
        isUpdated = true;
        if(GenericActivator.debug)
          GenericActivator.debug("The script source is updated, because the host bundle is updated.");
      }
    }else{
      //update the time for the first run check of this store ID
      db.setValue(DB_NAME_BUNDLE_LAST_MODIFIED, bundleLastModified);
    }

    Bundle[] fragments=packageAdmin.getFragments(hostBundle);
    Set checkedDBNodeNames;
    if(null==fragments){
      // A load factor of 1 with capacity 1+n holds the host and all n fragments without rehashing.
      checkedDBNodeNames = new HashSet(1, 1f);//the first is the hostBundle
      checkedDBNodeNames.add(DB_NAME_BUNDLE_LAST_MODIFIED[DB_BUNDLE_LAST_MODIFIED_INDEX]);
    }else{
      checkedDBNodeNames = new HashSet(1+fragments.length, 1f);
      // iterate all relevant bundles and fragments
      checkedDBNodeNames.add(DB_NAME_BUNDLE_LAST_MODIFIED[DB_BUNDLE_LAST_MODIFIED_INDEX]);
      for(int i=0; i < fragments.length;i++){
        DB_NAME_BUNDLE_LAST_MODIFIED[DB_BUNDLE_LAST_MODIFIED_INDEX] = String.valueOf(fragments[i].getBundleId());
        checkedDBNodeNames.add(DB_NAME_BUNDLE_LAST_MODIFIED[DB_BUNDLE_LAST_MODIFIED_INDEX]);
        bundleLastModified=fragments[i].getLastModified();
        if(db.isPresent(DB_NAME_BUNDLE_LAST_MODIFIED)){
          if(bundleLastModified != db.getLongValue(DB_NAME_BUNDLE_LAST_MODIFIED)){
            //update in the store the time for this bundle ID
            db.setValue(DB_NAME_BUNDLE_LAST_MODIFIED,bundleLastModified);
            isUpdated = true;
            if(GenericActivator.debug)
              GenericActivator.debug("The script source is updated, because the fragment is updated: "+fragments[i].getSymbolicName());
          }
        }else{
            //update the time for the first run check of this bundle ID
            db.setValue(DB_NAME_BUNDLE_LAST_MODIFIED,bundleLastModified);
            // On the first run the host time is not stored yet, so fragments seen for the first
            // time are only recorded and do not count as an update.
            if(isStoredHostLastModified){
              //if not the first run update the script source also when a new fragment has been installed
              isUpdated = true;
              if(GenericActivator.debug)
                GenericActivator.debug("The script source is updated, because a new fragment is installed: "+fragments[i].getSymbolicName());
            }
        }
      }
    }
    // Stored ids missing from this set belong to bundles that are gone. For example, with host 5
    // and fragments 7 and 9 the set is {"5","7","9"}, so a stored node "8" is deleted and counts
    // as an update.
    isUpdated |= cleanDB(checkedDBNodeNames, db);

  return isUpdated;
  }

  /**
   * Delete all unused node names in the DB.
   */
  private static boolean cleanDB(Set checkedDBNodeNames, DB db) throws IOException {
    // clean db from the bundles that are uninstalled
    final String[] storedBundleIDs=db.list(DB_NAME_LAST_MODIFIED, (byte) 2);
    boolean isCleaned = false;
    for(int i=0;i<storedBundleIDs.length;i++){
      if(!checkedDBNodeNames.contains(storedBundleIDs[i])){
        DB_NAME_BUNDLE_LAST_MODIFIED[DB_BUNDLE_LAST_MODIFIED_INDEX] = storedBundleIDs[i];//updates the path by its node
        db.delete(DB_NAME_BUNDLE_LAST_MODIFIED);
        isCleaned = true;//a stored bundle ID is no longer present
        if(GenericActivator.debug)
          GenericActivator.debug("The script source is updated, because the fragment is uninstalled with bundle id: "+DB_NAME_BUNDLE_LAST_MODIFIED[DB_BUNDLE_LAST_MODIFIED_INDEX]);
      }
    }
    return isCleaned;
  }

  private Scripts(){
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Being an Error, this passes through the catch (Exception) blocks of the callers.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}

/*
 * Reads a configuration XML that lists default-value tasks, optional pre and post operations and
 * named groups of task types, then runs them against a database connection. parseConfigFile builds
 * ordered maps of tasks and operations and creates each listed class by reflection; a listed class
 * that is itself DefaultValueUpdate loads its own configuration straight away, so a whole tree of
 * configurations is parsed before anything runs. doProcess runs the pre operations, then the tasks
 * chosen by a requested name (the static sConf), a group, a type or all tasks, then the post
 * operations. processTask runs each task in its own transaction and may skip it when a property
 * condition fails or its XML is unchanged. mainProxy turns command-line arguments into the static
 * flags and instance fields before it calls updateDefaultValue, and main can first redirect output
 * to a log file.
 */
package com.rennero.raymedi.common.util;

import com.rennero.common.rfw.util.CreateGenReportGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *<p>
 *This class is used for loading the default values from the xml.<br>
 *The configuration file is passed to the method with either name or type property to locate the XML file category to be loaded.
 *</p>
 *
 *<p>
 *The property help can be used to get the list of categories to be loaded in the xml.
 *
 * @see com.rennero.raymedi.common.util.CommonDefaultValueUpdater
 * @see com.rennero.raymedi.common.util.DefaultValueUpdateInterface
 * @see com.rennero.raymedi.common.util.DefaultValueConfigInterface
 */

public class DefaultValueUpdate implements DefaultValueUpdateInterface {

  /**
   * Logger shared by all instances; every message, including debug traces and errors, goes out at
   * INFO level.
   */
  private static Logger logger = Logger.getLogger( "DefaultValueUpdate.class" );

  /**
   * Formats durations with four decimals; runOperations passes raw milliseconds, so 250 ms prints
   * as 250.0000, while processTask passes minutes.
   */
  private static DecimalFormat durationFormat = new DecimalFormat( "#0.0000" );

  /**
   * Set by the debug or -debug argument; being static, it also turns on the extra logging of
   * nested instances and stays set for later runs in the same JVM.
   */
  public static boolean debug = false;

  /**
   * name, type, propertyName and product are assigned only by mainProxy on the top-level instance;
   * nested instances created in parseConfigFile keep null, so their updateDefaultValue runs with
   * no type and no config check.
   */
  private String name = null;

  private String type = null;

  /**
   * Property checked and written back when configCheck is on; it is the second value after
   * -configcheck.
   */
  private String propertyName = null;

  /**
   * Chooses the property table in updateDefaultValue: hq or erp, ignoring case; any other value
   * leaves the table name empty.
   */
  private String product = null;

  /**
   * When the config check finds a different stored type, true lets the run go ahead and update the
   * stored value instead of returning early.
   */
  private boolean overwrite = false;

  /**
   * Static switch for change detection; when false every task runs even if its XML is unchanged.
   * Cleared by -optimize false or by -full.
   */
  private static boolean optimize = true;

  /**
   * Turned on by -configcheck; it only takes effect together with a non-null type.
   */
  private boolean configCheck = false;

  /**
   * Set by -writelog; failures and total run time are then also recorded through PatchDB, using a
   * separate connection.
   */
  private static boolean writeLog = false;

  private static final String fileSeparator =  System.getProperty( "file.separator" );

  /**
   * Reset to zero at the start of each mainProxy run.
   */
  public static int ErrorCount = 0;
  /**
   * Read from db_config.ini in mainProxy; when set, isFileSkip limits project_setup_prop lookups
   * to this process group.
   */
  public static String processGroupID = null;

  /**
   * Maps each conf name to its task Hashtable, in file order; the keys used are xfile, name, class
   * and encrypted, plus the optional type, chk_optimize, master_id and check-property entries.
   */
  private LinkedHashMap defaultValueTasks = new LinkedHashMap();

  /**
   * Maps each operation name to a Hashtable of name, class instance and args; these run in file
   * order before the tasks.
   */
  private LinkedHashMap preOperations = new LinkedHashMap();

  /**
   * Same layout as preOperations; these run only after all chosen tasks succeed.
   */
  private LinkedHashMap postOperations = new LinkedHashMap();

  /**
   * Maps each group name to the list of type names from its child elements; doProcess treats a
   * -type value that matches a group name as that list of types.
   */
  private LinkedHashMap groups = new LinkedHashMap();
  
  
  
  /**
   * Requested conf name. It is static, so every level of the configuration tree looks for the same
   * name; null means no name was given.
   */
  public static String sConf=null;
  /**
   * Set to true once a task whose name equals sConf has run at some level.
   */
  public static boolean confchk=false; 
  /**
   * True while this instance searches its nested configurations for sConf; processTask then runs
   * only nested DefaultValueUpdate tasks and skips the rest.
   */
  private boolean innerCheck=false;
  
  
  /**
   * Guards loadConfigFile so that parsing and pending-progress registration happen only once per
   * instance.
   */
  private boolean configLoaded = false;
  
  /**
   * parseConfigFile passes this monitor on to nested instances, so one monitor counts the work of
   * the whole tree.
   */
  private ProgressMonitor progressMonitor = null;

  /**
   * Parses only on the first call and registers one unit of pending progress for each pre
   * operation, post operation and task; for example, 2 pre, 1 post and 5 conf entries add 8.
   * Nested configurations register their own counts when parseConfigFile loads them.
   */
  public void loadConfigFile( String fileName ) throws Exception {
    if ( !configLoaded ) {
      parseConfigFile( fileName );
      configLoaded = true;
      if ( progressMonitor != null ) {
        int totalPending = 1 * preOperations.size()
                         + 1 * postOperations.size()
                         + 1 * defaultValueTasks.size();
        progressMonitor.addToPendingProgress( totalPending );
      }
    }
  }

  public void setProgressMonitor( ProgressMonitor progressMonitor ) {
    this.progressMonitor = progressMonitor;
  }

  /**
   * Loads the configuration if needed, then runs the pre operations, the chosen default-value
   * tasks and the post operations in that order. An exception in any stage is rethrown and stops
   * the later stages.
   */
  public void doProcess( Connection conn,
                         String fileName,
                         String name,
                         String type ) throws Exception {

    loadConfigFile( fileName );

    logger.log( Level.INFO, "Processing conf file: " + fileName );
    try {
      if( preOperations.size() > 0 ) {
        logger.log( Level.INFO, "\n\nPre Operation Starts   : \n" );
      }
      runOperations( preOperations );
      if( preOperations.size() > 0 ) {
        logger.log( Level.INFO, "Pre Operation Ends    . \n" );
      }
    } catch( Exception e ) {
      logger.log( Level.INFO, "\n\nXXXXXXXXXXXXXXXXXX  Error in Pre Default Value XXXXXXXXXXXXXXXX " );
      throw e;
    }
    
    logger.log( Level.INFO,  "\n\nDefault Value Starts : " );
   
    try {
     // When the requested name is a task of this configuration, only that task runs; innerCheck is
     // cleared so processTask handles it along the normal path.
     if(sConf!=null && defaultValueTasks.get(sConf)!=null ) { 
      if(debug) {
    	  logger.log( Level.INFO, "Processing sConf="+sConf );
      }
      	Hashtable taskHash = ( Hashtable )defaultValueTasks.get( sConf );
        innerCheck=false;
       	processTask( conn, taskHash );
       	confchk=true;
      }
      else if( type  == null ) {
    	if(debug) {
    	  logger.log( Level.INFO, "Type value is null" );
    	}
        // With no type, every task runs in file order. If a name was requested but is not a task
        // at this level, innerCheck makes processTask descend only into nested configurations to
        // look for it.
        Iterator iterator = defaultValueTasks.keySet().iterator();
        if(sConf!=null) {
        	innerCheck=true;
        }
        while ( iterator.hasNext() ) {
          String name1 = ( String )iterator.next();
          Hashtable taskHash = ( Hashtable )defaultValueTasks.get( name1 );
          
          if(debug) {
        	  logger.log( Level.INFO,  "... processing taskHash :: " +taskHash);
          }
          try {
            processTask( conn, taskHash );
            // Each decrypted temporary copy is deleted right after its task runs; the finally
            // block below deletes the copies again when a task fails first.
            if(taskHash.get("encrypted")!=null && (Boolean)taskHash.get("encrypted") == true) {
              File file = (File) taskHash.get( "xfile" );
              logger.log( Level.INFO, "File after processing ::: "+  file.getName() + " deleted" );
              file.delete();
            }
          } catch( Exception e ) {
              throw e;
          }
        } //end of while
      }
      else if ( groups.get( type ) != null ) {
        //check whether groups contain key
        if(debug){
           logger.log( Level.INFO, "Processing with groupmap" );
        }
        // A type that names a group runs each member type in the group's order; processType throws
        // if a member matches no task.
        List map = ( List )groups.get( type );
        for ( int i = 0; i <map.size(); i++ ) {
          processType( conn, ( String )map.get( i ));
        }
      } else {
        if(debug) {
           logger.log( Level.INFO, "default processing with type=" + type );
        }
        // Otherwise the type must match the type attribute of at least one task.
        processType( conn, type );
      }

      logger.log( Level.INFO, "Default Value Ends . \n" );
     } catch( Exception e ) {
        logger.log( Level.INFO, "Exception", e );
        throw e;
     } finally {
        // Runs on both success and failure and removes every decrypted temporary file this
        // configuration produced.
        Iterator taskIterator = defaultValueTasks.values().iterator();
        while ( taskIterator.hasNext() ) {
          Hashtable encTaskHash = ( Hashtable )taskIterator.next();
          if ( Boolean.TRUE.equals( encTaskHash.get( "encrypted" ) ) ) {
            ( ( File )encTaskHash.get( "xfile" ) ).delete();
          }
        }
     }
    // Reached only when the tasks above finished without an exception.
    try {
      if( postOperations.size() > 0 ) {
        logger.log( Level.INFO, "\n\n\nPost Operation Starts  : \n" );
      }
      runOperations( postOperations );
      if( postOperations.size() > 0 ) {
        logger.log( Level.INFO, "Post Operation Ends  . \n\n" );
      }
    } catch( Exception e ) {
      logger.log( Level.INFO, "\n\nXXXXXXXXXXXXXXXXXX  Error in Post Default Value XXXXXXXXXXXXXXXX \n" );
      logger.log( Level.INFO, "\n================= Note:  Default Value Posting For TABLES posted Successfully !!  ================= \n"
                            + "=================         Error Occurred in Post Default Value                    ================= \n\n\n" );
      throw e;
    }
  }

  /**
   * Runs, in file order, every task whose type attribute equals the given type, ignoring case; a
   * task without a type attribute never matches a non-null type. Throws when nothing matched, so a
   * misspelled type fails rather than doing nothing.
   */
  private void processType( Connection conn,  String type )throws Exception  {

    boolean  valueProcessed = false;

    Iterator iterator = defaultValueTasks.keySet().iterator();

    while ( iterator.hasNext() ) {

      String name = ( String )iterator.next();

      Hashtable taskHash = ( Hashtable )defaultValueTasks.get( name );

      String type1 = ( String )taskHash.get( "type" );

      if ( ( type != null ) && ( !type.equalsIgnoreCase( type1 ) )) {
        continue;
      }
      valueProcessed = true;

      processTask( conn, taskHash );
    }
    if ( !valueProcessed ) {
      throw new Exception( "Type " + type + " not found in the xml file" );
    }
  }

  /**
   * Calls updateDefaultValueConfig with each operation's args string in insertion order, times
   * each call and adds one unit of progress after it succeeds. The first failure ends the loop;
   * with writeLog on, the name and class of the failing operation are recorded on a new connection
   * before the exception is rethrown.
   */
  private void runOperations( LinkedHashMap operations ) throws Exception {
    // Declared outside the loop so the error log can name the operation that failed.
    String name = "";
    Hashtable opsHashtable = null;
    try {
      Iterator iterator = operations.keySet().iterator();

      while ( iterator.hasNext() ) {
        name = ( String ) iterator.next();
        logger.log( Level.INFO, "Operation Name  : " + name + " " );
        long startTime = System.currentTimeMillis();

        opsHashtable = ( Hashtable ) operations.get( name );
  			logger.log( Level.INFO, "Operation Class : " + opsHashtable.get( "class" ) + " " );
        String args = ( String )opsHashtable.get( "args" );
        DefaultValueConfigInterface instance = ( DefaultValueConfigInterface )opsHashtable.get( "class" );
        try {
          instance.updateDefaultValueConfig( args );
        } catch ( Exception e ) {
          logger.log( Level.INFO, "Throwing Error :" + e.getMessage() );
          throw e;
        }
        long endTime = System.currentTimeMillis();
              
        logger.log( Level.INFO, "Time Taken For " + name + " is : " + durationFormat.format( endTime - startTime ) + " ms.\n" );      
        if ( progressMonitor != null ) {
          progressMonitor.addProgress( 1, "Default value Update - Pre/Post : " + name + " " );
        }
      }
    } catch ( Exception e ) {
      if ( writeLog ) {
        Connection tmpConn = null;
        try {
          tmpConn = ConnectionUtil.getConnection();
          PatchDB.updatePatchFullErrorLog(  tmpConn,
                                            e,
                                            null,
                                            "",
                                            "",
                                            "Name: " + name + " , Class=" + opsHashtable.get( "class" ));
        } catch ( Exception e1 ) {
          // If the error logging itself fails, the original exception is rethrown and the logging
          // error is dropped.
          throw e;
        } finally {
          if ( tmpConn != null ) {

            try {
              tmpConn.close();
            } catch(Exception e1) {
              logger.log( Level.INFO, "Exception", e1 );
            }
          }
        }
      }
      throw e;
    }
  }

  /**
   * Runs one task in its own transaction: auto-commit is turned off, the task's updateDefaultValue
   * runs, and the connection is committed and set back to auto-commit, or rolled back on failure.
   * Before this, a property condition may skip the task, and change detection may skip it when its
   * XML is unchanged.
   */
  private void processTask ( Connection conn, Hashtable taskHash ) throws Exception {
    
    File file               = ( File )taskHash.get( "xfile" );
    String name             = ( String )taskHash.get( "name" );
    String optimizeParam    = ( String )taskHash.get( "chk_optimize" );

    if(debug) {
    logger.log( Level.INFO,  "Processing default value name=" + name + " innerchk=" + innerCheck +
                             " instance=" +  (taskHash.get( "class" ) instanceof DefaultValueUpdate) + 
                             " class name " +  taskHash.get( "class" ));
    }    
    String propertyName     = ( String ) taskHash.get("checkPropertyName");
    String propertyValue    = ( String ) taskHash.get("checkPropertyValue");
    String propertyTableName= ( String ) taskHash.get("checkPropertyTable");
    boolean executed        = true;

    // A non-empty property name makes the task depend on a stored property value; see isFileSkip.
    if ( (propertyName != null) && (!"".equalsIgnoreCase( propertyName ))) {
      if ( isFileSkip( propertyName, propertyValue, propertyTableName ) ) {
        logger.log( Level.INFO, " xmlfile is skiping property condition fails12 :" + propertyName + ":" + propertyValue + " for default value name=" + name + " :: " + file );
        if ( progressMonitor != null && (taskHash.get( "class" ) instanceof DefaultValueUpdate ) ) {
          DefaultValueUpdate defaultValueUpdateObj = (DefaultValueUpdate) taskHash.get( "class" );
          // A skipped nested configuration still uses up its whole pending share: one unit for
          // this task plus the units its own loadConfigFile registered. For a nested file with 1
          // pre, 0 post and 3 tasks, this adds 5.
          int totalPending = 1 + 1 * defaultValueUpdateObj.preOperations.size()
                           + 1 * defaultValueUpdateObj.postOperations.size()
                           + 1 * defaultValueUpdateObj.defaultValueTasks.size();
          progressMonitor.addProgress( totalPending, "completed :: " + file );
        }
        return;
      }
    }

  	String absolutePath = null; 

  	try {  
      absolutePath = file.getAbsolutePath();
      boolean isDefaultValueUpdate = false;
      if ( ( taskHash.get( "class" ) instanceof DefaultValueUpdate ) ) {
        isDefaultValueUpdate = true;
      }

      // Normal path, taken whenever no nested search is in progress.
      if( !innerCheck ) {
        logger.log( Level.INFO, "\n Processing default value " + name );
        long startTime = System.currentTimeMillis();

        executed = true;
        // Auto-commit is off so the task's work on this connection can be committed or rolled back
        // as one unit.
        conn.setAutoCommit( false );
        // A path ending in setup_fresh_db.xml is never checked, so executed stays true and the
        // file always runs.
        if(!absolutePath.endsWith( "setup_fresh_db.xml" ) ) {
          // There are three cases. With optimize off the task always runs. With no requested name
          // and chk_optimize not false (a missing value counts as not false), the result of
          // createCheckFile decides. Otherwise the check file is still created but the task runs
          // anyway, so a task requested by name is never skipped.
          if (!optimize) {
              executed = true;
          } else if ( (sConf == null)  && !"false".equalsIgnoreCase( optimizeParam ) ) {
              executed = XmlUtil.createCheckFile( conn, absolutePath );
          } else {
            XmlUtil.createCheckFile( conn, absolutePath );
            executed = true;
          }
        }
        // Only plain tasks are skipped for an unchanged file; a nested configuration always runs,
        // so each of its own tasks gets its own check.
        if (( executed == false ) && !( taskHash.get( "class" ) instanceof DefaultValueUpdate )){
          if ( progressMonitor != null ) {
            progressMonitor.addProgress( 1, "Skipping :: " + file );
          }
          if( !executed ) {
            logger.log( Level.INFO, "... skipping update because of no changes in XML" );
          }
          if(debug)
          {
             logger.log( Level.INFO, "... skipping at processDefaultValue -  CODE: 1001" );
          }
        } else {
          DefaultValueUpdateInterface defaultUpdate = (DefaultValueUpdateInterface) (taskHash.get( "class" ));
          try {
            if ( progressMonitor != null ) {
              // Zero units here only reports which file is in progress; the unit is added once the
              // file completes.
              progressMonitor.addProgress( 0, "processing default value :: " + file );
            }
            defaultUpdate.updateDefaultValue( conn, file.getAbsolutePath() );
            if ( progressMonitor != null ) {
              progressMonitor.addProgress( 1, "completed :: " + file );
            }
          } catch ( Exception e ) {
            logger.log( Level.INFO, "Exception", e );
            XmlUtil.revertCheckFile( conn, absolutePath );
            throw e;
          }
        }
        long endTime = System.currentTimeMillis();
        // Converts elapsed milliseconds to seconds here and to minutes in the log text; 90000 ms
        // logs as 90.0 seconds and 1.5000 minutes.
        double dur = ((double)(endTime - startTime)) / 1000 ;
        logger.log( Level.INFO, "Total Time Taken for name " + name + "  : " + (dur) + "  seconds. " 
                            + "  (" + ( durationFormat.format( ( endTime - startTime ) / ( 60 * 1000.0 ) )) + " minutes)  \n ");
      }
      else if ( (innerCheck) && ( isDefaultValueUpdate ) ) {
        // During a nested search only nested configurations run, with no change detection, so the
        // search can reach sConf deeper in the tree.
        DefaultValueUpdateInterface defaultUpdate = (DefaultValueUpdateInterface) (taskHash.get( "class" ));
        try {
          defaultUpdate.updateDefaultValue( conn, file.getAbsolutePath() );
          if ( progressMonitor != null ) {
            progressMonitor.addProgress( 1, "completed :: " + file );
          }
        } catch ( Exception e ) {
          XmlUtil.revertCheckFile( conn, absolutePath );
          throw e;
        }
      }
      else {
      
        // Plain tasks met during a nested search are skipped but still counted as done.
        if ( progressMonitor != null ) {
          progressMonitor.addProgress( 1, "Skipping :: " + file );
        }
        
        logger.log( Level.INFO, "... skipping at processDefaultValue -  CODE: 1002");
        logger.log( Level.INFO, "         class=" + ( taskHash.get( "class" ) ) + " [ innerchk="+innerCheck +
                                ", instanceof_default_value_update=" + isDefaultValueUpdate + " , sconf="+sConf + "  ]");
      }
    } catch ( Exception e ) {
      try {
        // Rolls back only when a transaction is open; a rollback failure is logged so the original
        // exception still propagates.
        if ( !conn.getAutoCommit() ) {
          conn.rollback();
        }
      } catch ( Exception e2 ) {
        logger.log( Level.INFO, "Exception", e2 );
      }
      if ( writeLog ) {
        Connection tmpConn = null;
        try {
          tmpConn = ConnectionUtil.getConnection();
          PatchDB.updatePatchFullErrorLog( tmpConn, e, absolutePath, "", "NA", null );
        } catch ( Exception e1 ) {
          throw e;
        } finally {
          if ( tmpConn != null ) {
            try {
              tmpConn.close();
            } catch(Exception e1) {
               logger.log( Level.INFO, "Exception", e1 );
            }
          }
        }
      }
      throw e;
    }
    // Commits if a transaction is open, then restores auto-commit for the caller.
    if( !conn.getAutoCommit() ) {
      conn.commit();
    }
    conn.setAutoCommit( true );
  }

  /**
   * Builds groups, defaultValueTasks, preOperations and postOperations from the DOM of the file.
   * Relative xmlfile paths resolve against the configuration file's own directory, or against the
   * current directory when the name has no parent. A missing file, an unsuitable class or a
   * duplicate name throws, and the input stream is closed in every case.
   */
  private void parseConfigFile(  String configFileName 
                                 ) throws Exception {
    logger.log( Level.INFO, "Parsing file: " + configFileName );

    File file = new File(configFileName);

    String configFileParent = file.getParent();
    
    if ( configFileParent == null ) {
      configFileParent = ".";
    }

    NodeList configList;

    FileInputStream is = null;
    try {
      is = new FileInputStream( file );
      DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();

      domFactory.setIgnoringElementContentWhitespace(true);
      // keep external entities out of the parsed configuration
      domFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      domFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );

      DocumentBuilder db = domFactory.newDocumentBuilder();

      Document document = db.parse( is );
			
			//Group processing start
			NodeList groupnode = document.getElementsByTagName("group_list");
			// Each child element of a group_list element is one group: its name attribute is the
			// key, and the name attributes of its own child elements form the ordered list of
			// types.
			if(groupnode!= null) {
				for(int j=0; j<groupnode.getLength();j++) {
					Element node =  (Element)groupnode.item(j);
					NodeList  groups1 = node.getChildNodes();
					for(int k=0; k<groups1.getLength();k++) {
						Node groupnodes =groups1.item(k);
						String groupname=groupnodes.getNodeName();
										
						// Whitespace between elements arrives as #text nodes, which are not
						// entries.
						if(!groupname.equalsIgnoreCase("#text")) {
							HashMap groupListAttr = XmlReaderUtil.getAttributes(groupnodes);
							String namegr = (String)groupListAttr.get("name");
							NodeList  classes = groupnodes.getChildNodes();
							List temp=new ArrayList();
							for(int kk=0; kk<classes.getLength();kk++) {
								Node classesones=classes.item(kk);
								String classname = classesones.getNodeName();
								if(!classname.equalsIgnoreCase("#text")) {
									HashMap temp1 = XmlReaderUtil.getAttributes(classesones);
					 				temp.add((String)temp1.get("name"));
								}
							}
							// A later group with the same name replaces an earlier one.
							this.groups.put(namegr,temp);
						}
					}
				}
			}
			//Group processing End

      configList = document.getElementsByTagName( "conf" );
      // Each conf element becomes one task.
      if ( configList != null ) {
        for ( int i = 0; i < configList.getLength(); i++ ) {

          Element element = ( Element )configList.item( i );
          // Every task Hashtable gets xfile, name, class and encrypted; the other keys depend on
          // which attributes are present.
          Hashtable taskHash = new Hashtable();

          String name             = element.getAttribute( "name" );
          String className        = element.getAttribute( "class" );
          String xmlFileName      = element.getAttribute( "xmlfile" );
          String optimizeParam    = element.getAttribute( "chk_optimize" );
          String masterId         = element.getAttribute( "master_id" );


          String propertyName     = element.getAttribute( "propertyname" );
          String propertyValue    = element.getAttribute( "propertyvalue" );
          String propertyTableName= element.getAttribute( "propertytablename" );
  
          // Placeholders are replaced here and again in getRealFileNamePath, which also adds the
          // directory.
          xmlFileName = getRealFilename( xmlFileName );
          String type = element.getAttribute( "type" );

          boolean encrypted = false;
          String valEncrypted = element.getAttribute( "encrypted" );
          // Only the value true, in any case, marks the file as encrypted.
          if( valEncrypted != null && "true".equalsIgnoreCase( valEncrypted ) ) {
            encrypted =  true;
          }
          logger.log( Level.INFO, "Encrypted while loading the conf file" + encrypted);
          
          if ( name == null ) {
            throw new Exception ( "name property should not be null" );
          }
          if ( className == null ) {
            throw new Exception ( "class property should not be null" );
          }
          if ( xmlFileName == null ) {
            throw new Exception ( "xmlfile property should not be null" );
          }
          xmlFileName = getRealFileNamePath( configFileParent, xmlFileName );

          File Xfile;
          // encrypted files are decrypted into a temp folder beside them
          if ( encrypted ) {
            xmlFileName = EncryptDecryptFileUtil.writeDecryptedFile( xmlFileName, xmlFileName.substring( 0, xmlFileName.lastIndexOf( '/' ) + 1 ) + "/temp/" );
          }

          // From here on the task uses the decrypted copy when the file was encrypted; doProcess
          // deletes that copy later.
          Xfile = new File( xmlFileName );
          
          // A missing file fails the whole parse; the log shows the raw attribute and the values
          // used for the placeholders.
          if ( !Xfile.exists() ) {
            logger.log( Level.INFO, "Debug Info :: orig xmlfile entry="+element.getAttribute( "xmlfile" ) +
                                   "\n  prodname =" + ConnectionUtil.baseProduct +
                                   "\n  dbname =" + ConnectionUtil.getDatabaseTypeName() );
            throw new Exception ( "Xml file " + Xfile + " not found." );
          }
          DefaultValueUpdateInterface instance = null;
          try {
            // The class must implement DefaultValueUpdateInterface and have an accessible
            // no-argument constructor; a new instance is created for each conf entry.
            Class connClass = Class.forName( className );
            if(! (DefaultValueUpdateInterface.class.isAssignableFrom( connClass ))) {
              throw new Exception( "Class " + className + " is not an interface of "  +
                                   "com.rennero.raymedi.common.util.DefaultValueUpdateInterface" );
            }
            instance = ( DefaultValueUpdateInterface ) connClass.newInstance();
            // A nested DefaultValueUpdate gets the same progress monitor and parses its own
            // configuration now, so errors anywhere in the tree show up before any task runs.
            if ( instance instanceof DefaultValueUpdate ) {
              DefaultValueUpdate instance2 = ( DefaultValueUpdate ) instance;
              instance2.setProgressMonitor( progressMonitor );
              instance2.loadConfigFile( xmlFileName );
            }
          } catch ( Exception e ) {
            logger.log( Level.INFO, "Throwing Error :" + e.getMessage() );
            throw e;
          }
          if ( instance == null ) {
            throw new Exception ( "Unexcepected class definition :: " + className );
          }
          // Hashtable rejects null values, so optional attributes are stored only when non-null.
          taskHash.put( "encrypted", encrypted );
          taskHash.put( "name", name );
          if ( type != null ) {
            taskHash.put( "type", type );
          }
          if ( optimizeParam != null ) {
            taskHash.put( "chk_optimize", optimizeParam );
          }
          if ( masterId != null ) {
            taskHash.put( "master_id", masterId );
          }
          taskHash.put( "xfile", Xfile );
          taskHash.put( "class", instance );

          if ( propertyName != null ) {
            taskHash.put( "checkPropertyName", propertyName );
          }

          if ( propertyValue != null ) {
            taskHash.put( "checkPropertyValue", propertyValue );
          }

          if ( propertyTableName != null ) {
            taskHash.put( "checkPropertyTable", propertyTableName );
          }

          // Names must be unique within one file because they key the task map and select a single
          // task through sConf.
          if ( defaultValueTasks.get( name ) != null ) {
            throw new Exception  ( "Duplicate name attribute '" + name + "' exists in file: " + configFileName );
          }
          defaultValueTasks.put( name, taskHash );
        }

        // Parsing 'pre' tag and it's corresponding value start from here...
        configList = document.getElementsByTagName( "pre" );
        // Pre and post operations are parsed after all conf entries; their classes implement
        // DefaultValueConfigInterface instead.
        if ( configList != null ) {
          parseOperations( configList, preOperations );
        }

        // For 'post' tag...
        configList = document.getElementsByTagName( "post" );
        if ( configList != null ) {
          parseOperations( configList, postOperations );
        }
      }
    } catch ( Exception e ) {
      logger.log( Level.INFO, "Throwing Error :" + e.getMessage() );
      throw e;
    } finally {
      try {
        if ( is != null ) {
          is.close();
        }
      } catch ( Exception e ) {
        logger.log( Level.INFO, "Exception", e );
      }
    }
  }

  /**
   * Decides whether a conditional task is skipped by reading prop_value for propName from
   * tableName on its own connection. propValues is a comma-separated list; it and the stored value
   * are each wrapped in commas and compared ignoring case, so only whole items match. For example,
   * A,B becomes ,A,B, and a stored B becomes ,B,, which is found, so the task runs; a stored AB
   * becomes ,AB,, which is not found, so the task is skipped. No stored value also means skip.
   */
  public boolean isFileSkip( String propName, String propValues, String tableName  ) throws Exception {
    String query = null;
    Connection conn = null;
    boolean skip = false;
    String extraCond = "";
    
    propValues = "," + propValues + ",";
    
    // Rows of project_setup_prop are further limited to the process group read in mainProxy.
    if( tableName.toLowerCase().equals( "project_setup_prop" ) && processGroupID != null ) {
      extraCond = " and CPGM_PROCESS_GROUP_ID=" + processGroupID;
    }
    
    query = "select prop_value from " + tableName + " where prop_name='" + propName + "'" + extraCond;
    
    try {
      conn = ConnectionUtil.getConnection();
      String dbValue = DatabaseUtil.getString( conn, query );
      String wrappedDbValue = "," + dbValue + ",";
      if( dbValue == null ) {
        skip = true;
      } else if ( propValues.toUpperCase().indexOf( wrappedDbValue.toUpperCase() ) >= 0 ) {
        skip = false;
      } else {
        skip = true;
      } 
    } catch ( Exception e ) {
      throw e;
    } finally {
      if ( conn != null ) {
        try {
          conn.close();
        } catch (Exception e) {
          logger.log( Level.INFO, "Exception", e );
        }
      }
    }
     return skip;
  }

  /**
   * Turns each pre or post element into a Hashtable of name, args and a new instance of its class,
   * stored under its name in the given map in document order. The class must implement
   * DefaultValueConfigInterface. A repeated name replaces the earlier entry but keeps the first
   * position, since LinkedHashMap keeps insertion order when a key is put again.
   */
  private static void parseOperations( NodeList operations, LinkedHashMap operationMap ) throws Exception {
    NodeList configList;
    configList = operations;
    for ( int i = 0; i < configList.getLength(); i++ ) {
      Element element = ( Element ) configList.item( i );
      Hashtable operationHashTable = new Hashtable();
      String name = element.getAttribute( "name" );
      String className = element.getAttribute( "class" );
      String args = element.getAttribute( "args" );

      if ( name == null ) {
        throw new Exception ( "name property should not be null" );
      }
      if ( className == null ) {
        throw new Exception ( "class property should not be null" );
      }
      if ( args == null ) {
        throw new Exception ( "args property should not be null" );
      }
      DefaultValueConfigInterface instance = null;
      try {
        Class connClass = Class.forName( className );
        if(! (DefaultValueConfigInterface.class.isAssignableFrom( connClass ))) {
          throw new Exception( "Class " + className + " is not an interface of "  +
                                "com.rennero.raymedi.common.util.DefaultValueConfigInterface" );
        }
        instance = ( DefaultValueConfigInterface ) connClass.newInstance();
      } catch ( Exception e ) {
        throw e;
      }
      if ( instance == null ) {
        throw new Exception ( "Unexcepected class definition" );
      }
      operationHashTable.put( "name", name );
      operationHashTable.put( "class", instance );
      operationHashTable.put( "args", args );
      operationMap.put( name, operationHashTable );
    }
  }

  /**
   * Parses the configuration, nested ones included, and logs the task names in file order. It
   * calls parseConfigFile directly, so configLoaded stays false and no progress is registered.
   */
  public void printConfHelp( 
                            String xmlFile ) throws Exception {
    try {
      parseConfigFile( xmlFile );
    } catch ( Exception e ) {
      throw e;
    }
    StringBuilder sb = new StringBuilder(1024);
    sb.append( "Avaiable list are " ).append( CommonUtil.nl );
    Iterator iterator = defaultValueTasks.keySet().iterator();
    while ( iterator.hasNext() ) {
      String name = ( String )iterator.next();
      sb.append( " - " ).append( name ).append( CommonUtil.nl );
    }
    logger.log( Level.INFO, sb.toString() );
  }

  /**
   * Replaces every #prodname# with ConnectionUtil.baseProduct and every #dbname# with the database
   * type name; if that name were D, conf_#dbname#.xml would become conf_D.xml.
   */
  public static String getRealFilename( String xmlFileName ) {
    if ( xmlFileName.indexOf( "#prodname#" ) >= 0 ) {
      xmlFileName = xmlFileName.replaceAll( "#prodname#", ConnectionUtil.baseProduct );
    }
    if ( xmlFileName.indexOf( "#dbname#" ) >= 0 ) {
      xmlFileName = xmlFileName.replaceAll( "#dbname#", ConnectionUtil.getDatabaseTypeName() );
    }
    return ( xmlFileName );
  }

  /**
   * Applies the same placeholders. Then it either expands #app_path# to the canonical application
   * directory, falling back to the absolute path when canonicalization throws, or prefixes
   * parentDir and the platform separator. For example, parent conf and file data/x.xml give
   * conf/data/x.xml where the separator is /.
   */
  public static String getRealFileNamePath( String parentDir, String file ) {
    boolean addbasepath = true;
    if ( file.indexOf( "#prodname#" ) >= 0 ) {
      file = file.replaceAll( "#prodname#", ConnectionUtil.baseProduct );
    }
    if ( file.indexOf( "#dbname#" ) >= 0 ) {
      file = file.replaceAll( "#dbname#", ConnectionUtil.getDatabaseTypeName() );
    }
    if ( file.indexOf( "#app_path#" ) >= 0 ) {
      File dir = new File( SetupConfig.appDir );
      String fullpath = null;
      try {
        fullpath = dir.getCanonicalPath();
      } catch ( Exception e ) {
        logger.log( Level.INFO, "Exception", e );
        fullpath = dir.getAbsolutePath();
      }
      // replaceAll reads backslashes in the replacement as escapes, so each one is doubled first;
      // a directory C:\app is passed as C:\\app and ends up in the result as C:\app.
      file = file.replaceAll( "#app_path#", fullpath.replaceAll("\\\\", "\\\\\\\\") );
      addbasepath = false;
    }
    if ( addbasepath ) {
      file = parentDir + fileSeparator + file;
    }
    return ( file );
  }

  /**
   * Entry point for both the top-level run and nested configurations. With a type and configCheck
   * on, it compares the type with the value stored under propertyName in the product's property
   * table, and a conflicting value stops the run unless overwrite is set. After doProcess
   * succeeds, the type is written back: by update when a row exists, by insert when it is new.
   * Nested instances keep type null, so for them this only replaces placeholders and calls
   * doProcess.
   */
  @Override
  public void updateDefaultValue( Connection conn,
                                  String fileName) throws Exception {
    
    logger.log( Level.INFO, "file name   ::::::::: " + fileName);
   try {
    fileName = getRealFilename( fileName );
    
    boolean proceed = true;
    String propTable = "";
    String disableHQ =""; 

    if(debug) {
    logger.log( Level.INFO, "type_arg=" +type + " config_chk=" + configCheck);
    }
    if( type != null ) {
      if(configCheck) {
        // proceed set to false marks that the stored property must be written after processing.
        proceed = false;
        if("hq".equalsIgnoreCase( product )) {
          propTable ="hq_properties";
        }
        if("erp".equalsIgnoreCase( product )) {
          propTable ="erp_adapter_properties";
        }
        disableHQ = chkProperty(conn,propTable, propertyName, type);
        if("error".equalsIgnoreCase( disableHQ )) {
          if( !overwrite ) {
            logger.log( Level.INFO, "Returning without processing.... propResult="+disableHQ);
            return;
          }
          // With overwrite, a conflicting row is treated as existing, so it is updated to this
          // type.
          disableHQ = "exists";
        } 
      } 
    }
    
    doProcess( conn, fileName, name, type );

    String qry="";

    if( !proceed ) {
      if("exists".equalsIgnoreCase( disableHQ )) {
        qry = "update " + propTable +" set PROP_VALUE ='"+ type +"' where PROP_NAME='" + propertyName+"'"; 
      } else if("new".equalsIgnoreCase( disableHQ )) {
        qry = "insert into "+ propTable + "(PROP_NAME,PROP_VALUE) values('"+propertyName +"','" + type+"')"; 
      }
      DatabaseUtil.executeQuery( conn, qry );
    }
  } catch ( Exception e  ) {
   throw e;
  }
    }

  /**
   * Returns new when no row holds propName, exists when the stored value equals Type ignoring
   * case, and error when it differs; only the first row is read. The result set's statement is
   * closed in every case.
   */
  public String chkProperty( Connection conn,
                             String proptable,
                             String propName,
                             String Type ) throws Exception {
    ResultSet rs = null;
    String result = "new";
    String propQuery = "select PROP_VALUE from "+ proptable + " where PROP_NAME='"+ propName +"'";
    try {
      logger.log( Level.INFO, "qry ;;;;;;;;;;;;" +propQuery);
      rs = DatabaseUtil.getResultSet( conn, propQuery );
      if ( rs.next() ) {
        String disable = rs.getString( "PROP_VALUE" );
        if( !Type.equalsIgnoreCase( disable ) ) {
          logger.log( Level.INFO, "type - "  + Type + " is " + "conflicting with existing type -"+rs.getString( "PROP_VALUE" ) );
          result = "error";
        } else {
          result = "exists";
        }
      }
    } catch ( Exception e ) {
        throw e;
    } finally {
      if ( rs != null ) {
        DatabaseUtil.closeStatement( rs );
      }
    }
    return result;
  }

  /**
   * Waits for the database before the real run: up to 10 attempts to open a connection, 10 ms
   * apart after a failure, stopping at the first success and closing that probe connection. It
   * then runs the two-argument mainProxy with a new instance and turns any exception into return
   * code 1.
   */
  public static int mainProxy( String[] args ) {
    int dlyMin = 10;

    for ( int i = 0; i < dlyMin; i++ ) {
      Connection conn = null;
      try {
        conn = ConnectionUtil.getConnection();
        if ( conn != null ) {
          break;
        }
      } catch ( Exception e ) {
        logger.log( Level.INFO, "Problem in getting connection....  Try count = " + i + " [ " + e.getMessage() + "]" );
        try {
          Thread.sleep( 10 );
        } catch (Exception e1) {
          logger.log( Level.INFO, "Exception", e1 );
        }
      } finally {
        if ( conn != null ) {
          try {
            conn.close();
          } catch (Exception e) {
            logger.log( Level.INFO, "Exception", e );
          }
        }
      }
    }
    try {
      return mainProxy( args, null  );
    } catch ( Exception exception ) {
      logger.log( Level.INFO, "Exception in mainProxy default  - ",  exception );
      return ( 1 );
    }
  }

  /**
   * Parses the arguments, sets the static flags and the instance fields, then runs
   * updateDefaultValue on a fresh connection. It returns 1 for bad usage and 0 otherwise; failures
   * are logged, recorded as a failure with the elapsed time when writeLog is on, and rethrown. A
   * null defaultUpdate is replaced with a new instance.
   */
  public static int mainProxy( String[] args, DefaultValueUpdate defaultUpdate ) throws Exception {
    Connection conn = null;
    int returnValue = 0;
    
    String xmlFile = null;
    String name = null;
    String type = null;
    String usage = "java DefaultValueUpdate xmlfile [name] [-type typename] [debug]"
             + "  [-optimize false] ";
    boolean helpsets = false;
    String pname = null;
    String hq = null;
    boolean overwriteParam = false;
    boolean configchk = false;
    // The error counter and the duplicate-check maps of both helper classes are reset so a
    // repeated run in one JVM starts fresh.
    ErrorCount = 0;

    CommonDefaultValueUpdater.clearDuplicateCheckHashMap();
    CreateGenReportGenerator.clearDuplicateCheckHashMap();

    long startTime = System.currentTimeMillis();
    
    try {
      conn = ConnectionUtil.getConnection();
      conn.setAutoCommit( false );

      // One to eight arguments are accepted; the first is always the configuration file.
      if ( ( args.length == 0 ) || args.length > 8 ) {
        logger.log( Level.INFO, usage );
        return 1;
      }

      StringBuilder sb = new StringBuilder( 1024 );
      sb.append( "DefaultValueUpdate arguments :" ).append( CommonUtil.nl );
      for(int i=0;i<args.length;i++) {
        sb.append( "   args[" ).append( i ).append( "]=" ).append( args[i]).append( CommonUtil.nl );
      }
      logger.log( Level.INFO, sb.toString() );

      try {
        // process_group_id from db_config.ini in the development help directory feeds isFileSkip;
        // if it cannot be loaded, the run is aborted.
        DatabaseConfigGen databaseConfigGen = new DatabaseConfigGen();
        databaseConfigGen.loadConfigFile( SetupConfig.devHelpDir+File.separator+"db_config.ini" );
        processGroupID = databaseConfigGen.getProperty( "process_group_id" );
      } catch ( Exception e ) {
        throw e;
      }
      
      xmlFile = args[0];
      if ( xmlFile != null ) {
        xmlFile = getRealFilename( xmlFile );  
      }
      
      // Flags are matched ignoring case. -type and -optimize consume the next argument,
      // -configcheck consumes two (product, then property name), and -nickname consumes one. Any
      // other non-empty argument becomes the task name, and the last such argument wins. For
      // example, conf.xml taskA -optimize false sets name to taskA and turns change detection off.
      for ( int i = 1; i < args.length; i++  ) {
        if ( "debug".equalsIgnoreCase( args[i] ) || "-debug".equalsIgnoreCase( args[i] ) ) {
          debug = true;          
        } else if ( "overwrite".equalsIgnoreCase( args[i] )) {
          overwriteParam = true;
        } else if ( "-type".equalsIgnoreCase( args[i] )) {
          type = args[i + 1];
          i++;
        } else if ( "-optimize".equalsIgnoreCase( args[i] )) {
          String opt = args[i + 1];
          if ( "true".equalsIgnoreCase( opt ) ) {
            optimize = true;
          } else if ( "false".equalsIgnoreCase( opt ) ) {
            optimize = false;
          } else {
            logger.log( Level.INFO, "Invalid usage of -optimize" );
            logger.log( Level.INFO, usage );
            return 1; 
          }
          i++;
        } else if ( "-full".equalsIgnoreCase( args[i] )) {
          // -full has the same effect as -optimize false.
          optimize = false;
        } else if ( "-configcheck".equalsIgnoreCase( args[i] )) {
          configchk= true;
          hq = args[i + 1];
          i++;
          pname = args[i + 1];
          i++;
        } else if ( "-help".equalsIgnoreCase( args[i] ) || "help".equalsIgnoreCase( args[i])) {
          helpsets = true;
        } else if ( "-writelog".equalsIgnoreCase( args[i] ) ) {
          writeLog = true;
        } else if ( "-nickname".equalsIgnoreCase( args[i] ) ) {
          // the nickname value is skipped
          i++;
        } else if ( args[i].length() > 0 ) {
          name = args[i];
        }
      }
      
      if ( debug ) {
        logger.log( Level.INFO, "Args:" );
        for ( int i = 0; i < args.length; i++ ) {
          logger.log( Level.INFO, "  args[" + i + "]=" + args[i] );
        }
      }

      if ( debug ) {
        logger.log( Level.INFO, "name=" + name );
      }
      
      DBUtil.setQueryLogStatus( debug );
      DBUtil.setQueryLogBasicLevel( false );

      if ( defaultUpdate == null ) {
        defaultUpdate = new DefaultValueUpdate();
      }
      
      if ( helpsets) {
        logger.log( Level.INFO, usage );
        try {
          defaultUpdate.printConfHelp( xmlFile );
        } catch (  Exception e ) {
          throw e;
        }
        return 0;
      } else {
        // Name and type together are rejected unless the name is one of the four listed values;
        // those values are then cleared so they never select a task.
        if ( type != null && name != null ) {
          if ( ( !"EPX".equalsIgnoreCase( name ) ) && 
               ( !"EP".equalsIgnoreCase( name ) ) && 
               ( !"SP".equalsIgnoreCase( name ) ) && 
               ( !"CP".equalsIgnoreCase( name ) )    ) {
            logger.log( Level.INFO, "You cannot specify both type and name attribute at the same time. Only either type or name is allowed" );
            logger.log( Level.INFO, "type ='" + type + "' name='" + name + "' " );
            logger.log( Level.INFO, usage );
            return 1;
          }
        }
      }
      if ( "EPX".equalsIgnoreCase( name ) || 
           "EP".equalsIgnoreCase( name ) || 
           "SP".equalsIgnoreCase( name ) || 
           "CP".equalsIgnoreCase( name )   ) {
        name = null;
      }
      
      
      // sConf is static, so nested instances created during parsing see the requested name.
      sConf = name;
      defaultUpdate.name = name;
      defaultUpdate.type = type;
      defaultUpdate.propertyName = pname;
      defaultUpdate.product = hq;
      defaultUpdate.overwrite = overwriteParam;
      defaultUpdate.configCheck = configchk;
      // The run uses its own connection, which is closed afterwards with any close error ignored.
      Connection connection = null;
      try {
        connection = ConnectionUtil.getConnection();
        
        defaultUpdate.updateDefaultValue( connection, xmlFile );
      } catch ( Exception e ) {
        throw e;
      } finally {
        try {
          connection.close();
        } catch ( Exception e1 ) {
        }
      }
      long endTime = System.currentTimeMillis();
      long totalTimeTaken = endTime - startTime;
      // With writeLog, the total milliseconds since argument handling began are recorded as a
      // success.
      if ( writeLog ) {
        PatchDB.updatePatchTimeLog( null, "Default Value", totalTimeTaken, "Success", null );
      }

    } catch ( Exception e) {
      logger.log( Level.INFO, "Exception", e );
      if ( writeLog ) {
        long endTime = System.currentTimeMillis();
        long totalTimeTaken = endTime - startTime;
        PatchDB.updatePatchTimeLog( null, "Default Value", totalTimeTaken, "Failure", e );
      }
      throw e;
    } finally {
      if ( conn != null ) {
        try {
          conn.close();
        } catch (Exception e) {
          logger.log( Level.INFO, "Exception", e );
        }
      }
    }
    return ( returnValue );
  }

  /**
   * Runs standalone: stderr goes to stdout, and a -logfilename value redirects both to that file.
   * The flag and its value are removed before the remaining arguments reach mainProxy, and the
   * process exits with mainProxy's return code. For example, conf.xml -logfilename run.log debug
   * becomes conf.xml debug.
   */
  public static void main( String[] argsPassed ) {
    SetupConfig.connection_standalone = true;
    // The original stdout is kept so the log file location can still be printed to the console
    // after redirection.
    PrintStream out = System.out;
    System.setErr( System.out );
            
    String logFileName = null;
    
    int len = argsPassed.length;
    
    for ( int i = 0; i < len; i++ ) {
      if ( "-logfilename".equals( argsPassed[i] ) ) {
        logFileName = argsPassed[i+1];
        try {
          FileOutputStream fos = new FileOutputStream( logFileName );
          PrintStream oConsole = new PrintStream(fos);
          System.setOut( oConsole );
          System.setErr( oConsole );
        } catch( Exception e ) {
          logger.log( Level.INFO, "Exception", e );
        }
        String[] tempargsPassed = new String[len - 2];
        for ( int j = 0; j < i; j++ ) {
          tempargsPassed[j] = argsPassed[j];
        }
        for ( int j = i + 2; j < len; j++ ) {
          tempargsPassed[j-2] = argsPassed[j];
        }
        argsPassed = tempargsPassed;
        break;
      }
    } 

    int ret = mainProxy( argsPassed ); 
    
    if ( logFileName != null ) {
      out.println( "Refer the log file: " + logFileName  );
    }
    System.exit( ret );
  }
}

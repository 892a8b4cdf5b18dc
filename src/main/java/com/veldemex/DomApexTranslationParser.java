/*
 * Moves XLIFF-style translation files to and from a database table. Import parses each trans-unit
 * of the file. It builds a key from either the trans-unit id or an encoded form of its source
 * text, and hands each key with its target text to TranslationDAO for storage. Export reads the
 * file's target-language and loads every stored translation for that language. It then rewrites
 * the target of each trans-unit whose key matches and writes the result to a new file. The
 * constructor loads the connection and key-mode settings once; targetLang is shared state that the
 * XML-reading methods set and the database calls read.
 */
package com.veldemex;

import com.veldemex.config.ApplicationStatics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class DomApexTranslationParser {
	private static Logger logger = Logger.getLogger(DomApexTranslationParser.class);

	/**
	 * Holds the target-language attribute of a file element read by one of the parsing methods. It
	 * stays null if none is read, in which case import stores under Translation.LANG_ENGLISH.
	 */
	private String targetLang;
	
	private void initFields(){
		this.useIdAsKey = false;
	}
	
	/**
	 * Filled once by readProperties in the constructor. Its JDBC driver, URL, user and password
	 * entries are passed to TranslationDAO on every import and export call.
	 */
	private HashMap appProperties;
	/**
	 * True when the configured key mode equals PROP_KEY_MODE_ID, ignoring case; then trans-unit
	 * ids are used as keys, otherwise the encoded source text is.
	 */
	private boolean useIdAsKey;

  public DomApexTranslationParser() {
		super();
		initFields();
		// readProperties must run before the key mode is read, since it is the only source of
		// appProperties and also sets the log level used from here on.
		this.appProperties = readProperties();
		String keyMode = (String)appProperties.get(ApplicationStatics.PROP_KEY_KEY_MODE);
		// equalsIgnoreCase on a null keyMode returns false, so a missing setting or a failed
		// properties load leaves source-text keys in effect.
		this.useIdAsKey = ApplicationStatics.PROP_KEY_MODE_ID.equalsIgnoreCase(keyMode);
  }


  /**
   * Reads the file into a map from key to Translation for import. Any exception, including one
   * from a root with no children, is printed and the entries gathered so far are returned; an
   * empty map is returned as null.
   */
  private HashMap parseDoc(String pFileName){
  	HashMap translationMap = new HashMap();
  	try{
  		JDOMParser parser = new JDOMParser();
  	  Document document = parser.parse(pFileName);
  	  document = parser.getJDomDocument(pFileName);
			logger.debug("Resulting Document: "+document);
    	Element root = document.getRootElement();
    	logger.debug("root="+root.getName());
      List rootChildren = root.getChildren();
    	Element child = null;
    	
    	//search body and read the target language from the file node
    	for(int i=0;i<rootChildren.size();i++){
    		child = (Element)rootChildren.get(i);
    		logger.debug("child found="+child.getName());
    		if(child!=null && child.getName().equalsIgnoreCase("body")){
    			logger.debug("body found ! break.");
    			break;
    		}else if(child!=null && child.getName().equalsIgnoreCase("file")){
    			targetLang = child.getAttribute("target-language").getValue();
    			logger.debug("language found="+this.targetLang);
    		}
    	}

    	//now child is body or contains body 
    	Element body = child.getName().equalsIgnoreCase("body") ? child : child.getChild("body");

    	if(body==null){
    		logger.error("body is null ! exit...");
    		// Ends the whole process with status -1 rather than returning, so nothing is imported.
    		System.exit(-1);
    	}else{
    		logger.debug("body found !");
    	}
    	
    	//ok all ready. body found. now find all trans-units
    	List nodeList = body.getChildren();
    	
    	if(nodeList!=null && nodeList.size()>0){
    		logger.debug("trans-unit found ! iterate...");
    		Element transNode;
    		
    		for(int i=0;i<nodeList.size();i++){
    			transNode = (Element)nodeList.get(i);
    			List childNodes = transNode.getChildren();
		    	logger.debug("map-len="+childNodes.size()+" for node="+transNode.getName());

		    	// Body children with no sub-elements, such as an empty trans-unit, add nothing to
		    	// the map.
		    	if(childNodes!=null && childNodes.size()>0){
		    		Element childNode;
		    		Translation trans = null;
		    		Element sourceNode = null;
		    		Element targetNode = null;
		    		String transUnitId = transNode.getAttributeValue("id");

		    		// Each source or target child overwrites the one found before it, so the last
		    		// of each name within a trans-unit is the one used.
		    		for(int j=0;j<childNodes.size();j++){
		    			childNode = (Element)childNodes.get(j);
		    			if(childNode!=null){
		    				logger.debug("node="+childNode.getName()+" val="+childNode.getValue()); 
		    			}else{
		    				logger.debug("node is null !");  
		    			}
		    			
		    			if(childNode.getName().equalsIgnoreCase("source")){
		    				sourceNode = childNode;
		    			} 
		    			if(childNode.getName().equalsIgnoreCase("target")){
		    				targetNode = childNode;
		    			} 
		    			if(childNode.getName().equalsIgnoreCase("source") 
		    					|| childNode.getName().equalsIgnoreCase("target")){
		    				logger.debug("child: name="+childNode.getName()+" val="+childNode.getValue());  
		    			}

		    		}

		    		//check and fill translation
            String key = null;
		    		// Key choice: in id mode a trans-unit with id "T1" gives key T1; otherwise
		    		// source text "Save file" gives Save#WS#file, which is the form stored in the
		    		// database.
		    		if(this.useIdAsKey){
		    			key = transUnitId;
		    		}else{
                  if(sourceNode != null){
                  	key = sourceNode.getValue();
                    // This encoded form must equal what createTranslationDoc computes for the same
                    // source, or export will not find the stored row.
                    key = convertSpecialCharsFromApex(key);
                  }
		    		}
          
		    		if(key!=null && targetNode!=null){
		    			trans = new Translation();
			    		logger.debug("try to replace string <"+(sourceNode==null?null:sourceNode.getValue())+">");
			    		
			    		// The key is set only when the trans-unit id is longer than one character,
			    		// in either key mode; otherwise the entry is put under a null key, which
			    		// importTranslation later skips.
			    		if(transUnitId!=null && transUnitId.length()>1) trans.setKey(key);
			    		
			    		// Target text of one character or less leaves the translation string null,
			    		// which importTranslation also skips.
			    		if(targetNode.getValue()!=null && targetNode.getValue().length()>1) trans.setTranslationString(targetNode.getValue());
			    		// A later trans-unit with the same key replaces the earlier entry.
			    		translationMap.put(trans.getKey(),trans);
		    		}else{
		    			logger.error("sourceNode or targetNode is null !!!");
		    		}
		    	}
    		}
    	}
  		
  	}catch(Exception ex){
  		ex.printStackTrace();
  	}
  	
  	// An empty result is returned as null; importTranslation checks for both null and empty.
  	if(translationMap!=null && translationMap.size()<=0) translationMap = null;
  	return translationMap;
  }
  

  /**
   * Rewrites target texts of pInpFileName from pTranslations, keyed the same way as parseDoc, and
   * writes the whole document to pOutFileName. Trans-units without a matching key keep their
   * original target. An exception before the write is printed and leaves no output file.
   */
  private void createTranslationDoc(String pInpFileName, String pOutFileName, HashMap pTranslations){
  	try{
  		JDOMParser parser = new JDOMParser();
  	  Document document = parser.parse(pInpFileName);
  	  document = parser.getJDomDocument(pInpFileName);
			logger.debug("Resulting Document: "+document);
    	Element root = document.getRootElement();
    	logger.debug("root="+root.getName());
      List rootChildren = root.getChildren();
    	Element child = null;
    	
    	//search the node containing body and read the target language from the file node
    	for(int i=0;i<rootChildren.size();i++){
    		child = (Element)rootChildren.get(i);
    		logger.debug("child found="+child.getName());
    		// Stops at the first root child that is or has a body. file elements before it set
    		// targetLang.
    		if(child!=null && (child.getName().equalsIgnoreCase("body") || child.getChild("body") != null)){
    			break;
    		}else if(child!=null && child.getName().equalsIgnoreCase("file")){
    			targetLang = child.getAttribute("target-language").getValue();
    			logger.debug("language found="+this.targetLang);
    		}
    	}

    	//now child is body or contains body 
    	Element body = child.getName().equalsIgnoreCase("body") ? child : child.getChild("body");

    	if(body==null){
    		logger.error("body is null ! exit...");
    		System.exit(-1);
    	}else{
    		logger.debug("body found !");
    	}
    	
    	//ok all ready. body found. now find all trans-units
    	List nodeList = body.getChildren();

    	if(nodeList!=null && nodeList.size()>0){
    		logger.debug("trans-unit found ! iterate...");
    		Element transNode;
    		
    		for(int i=0;i<nodeList.size();i++){
    			transNode = (Element)nodeList.get(i);
    			List childNodes = transNode.getChildren();
		    	logger.debug("map-len="+childNodes.size()+" for "+transNode.getName());

		    	if(childNodes!=null && childNodes.size()>0){
		    		Element childNode;
		    		Translation trans = null;
		    		Element sourceNode = null;
		    		Element targetNode = null;
		    		String transUnitId = transNode.getAttributeValue("id");

		    		for(int j=0;j<childNodes.size();j++){
		    			childNode = (Element)childNodes.get(j);
		    			if(childNode.getName().equalsIgnoreCase("source")){
		    				sourceNode = childNode;
		    			} 
		    			if(childNode.getName().equalsIgnoreCase("target")){
		    				targetNode = childNode;
		    			} 
		    			if(childNode.getName().equalsIgnoreCase("source") 
		    					|| childNode.getName().equalsIgnoreCase("target")){
		    				logger.debug("child: name="+childNode.getName()+" val="+childNode.getValue());  
		    			}

		    		}

		    		//check and fill translation
            String key = null;
		    		if(this.useIdAsKey){
		    			key = transUnitId;
		    		}else{
                  if(sourceNode != null){
                    	// Encoded exactly as in parseDoc, so source-text keys match the keys
                    	// stored on import.
                    	key = convertSpecialCharsFromApex(sourceNode.getValue());
                  }
		    		}
          
		    		if(key!=null && targetNode!=null){
		    			if(key!=null){
		    				// pTranslations is non-null here because exportTranslation exits
		    				// before calling this when the database returned nothing.
		    				trans = (Translation)pTranslations.get(key);
			    			if(trans!=null){
			    				logger.debug("translation found in file key="+trans.getKey()+" translation="+trans.getTranslationString());
			    				// setText replaces all existing content of the target element with
			    				// the stored string.
			    				targetNode.setText(trans.getTranslationString());
			    			}
		    			}else{
		    				logger.debug("translation is null !");
		    			}
		    		}else{
		    			logger.error("sourceNode or targetNode is null !!!");
		    		}
		    	}

    		}
    		
    	}
    	
    	// Written even when no target was changed.
    	parser.writeXmlOutput(document, pOutFileName);
  		
  	}catch(Exception ex){
  		ex.printStackTrace();
  	}
  	
  }
  

  
  /**
   * Parses pFileName and stores each usable entry under targetLang, or under English when no
   * target-language was read. Storing skips keys already present for that language. The connection
   * is closed at the end whether or not anything was parsed.
   */
  public void importTranslation(String pFileName){
  	String newKey = null;
  	String newTranslation = null;
  	HashMap translationMap = parseDoc(pFileName);
  	TranslationDAO transDao = new TranslationDAO();
  	if(translationMap!=null && translationMap.size()>0){
    	Translation tra;
    	for(Iterator iter = translationMap.values().iterator();iter.hasNext();){
    		tra = (Translation)iter.next();
    		logger.debug("key="+tra.getKey()+" value="+tra.getTranslationString());
    		newKey = tra.getKey();
    		newTranslation = tra.getTranslationString();
    		// Entries whose key or translation ended up null or empty in parseDoc are not stored.
    		if(newKey!=null &&newKey.length()>0 &&newTranslation!=null &&newTranslation.length()>0){
    			transDao.storeTranslation((String)this.appProperties.get(ApplicationStatics.PROP_KEY_JDBC_DRIVER), 
    																(String)this.appProperties.get(ApplicationStatics.PROP_KEY_JDBC_URL), 
    																(String)this.appProperties.get(ApplicationStatics.PROP_KEY_APP_USER),
    																(String)this.appProperties.get(ApplicationStatics.PROP_KEY_APP_PWD),
    																(this.targetLang==null?Translation.LANG_ENGLISH:this.targetLang),
    																newKey,
    																newTranslation
    		);
    		}
    	}
  	}
  	transDao.closeConnection();
  }
  
  /**
   * Reads only the target-language attribute of the first root-level file element into targetLang,
   * without touching the body. If parsing or the attribute lookup throws, the error is printed and
   * targetLang keeps its prior value.
   */
  private void setTargetLanguage(String pOrigFileName){
  	try{
  		JDOMParser parser = new JDOMParser();
  	  Document document = parser.parse(pOrigFileName);
  	  document = parser.getJDomDocument(pOrigFileName);
			logger.debug("Resulting Document: "+document);
    	Element root = document.getRootElement();
    	logger.debug("root="+root.getName());
      List rootChildren = root.getChildren();
    	Element child = null;
    	
    	//search the file node holding the target language
    	for(int i=0;i<rootChildren.size();i++){
    		child = (Element)rootChildren.get(i);
    		logger.debug("child found="+child.getName());
    		 if(child!=null && child.getName().equalsIgnoreCase("file")){
    			targetLang = child.getAttribute("target-language").getValue();
    			logger.debug("language found="+this.targetLang);
    			break;
    		}
    	}

  	}catch(Exception ex){
  		ex.printStackTrace();
  	}
  }
  
  public void exportTranslation(String pOrigFileName, String pDestFileName){
  	// This must run first: createTranslationDoc stops at a file element that contains body before
  	// reading its target-language, so the language would otherwise stay unset for the database
  	// query.
  	this.setTargetLanguage(pOrigFileName);
  	TranslationDAO transDao = new TranslationDAO();
  	HashMap translationMap = transDao.getTranslationsForLanguage((String)this.appProperties.get(ApplicationStatics.PROP_KEY_JDBC_DRIVER), 
  																															(String)this.appProperties.get(ApplicationStatics.PROP_KEY_JDBC_URL), 
  																															(String)this.appProperties.get(ApplicationStatics.PROP_KEY_APP_USER),
  																															(String)this.appProperties.get(ApplicationStatics.PROP_KEY_APP_PWD),
  																															this.targetLang);
  	// No rows, or a query failure, ends the process with status 0 before any output file is
  	// written or the connection is closed.
  	if(translationMap==null){
  		logger.debug("No translations found in database !");
  		System.exit(0);
  	}
  	
  	createTranslationDoc( pOrigFileName,  pDestFileName, translationMap); 
  	transDao.closeConnection();
  }
  
  /**
   * Loads the file named by ApplicationStatics.PROPFILE, sets this class's log level from its
   * Loglevel entry, and copies the connection and key-mode values into a map. On any failure the
   * error is logged, and the map holds only the entries put before it.
   */
  private HashMap readProperties() {
      HashMap returnMap = new HashMap();
      try {
          logger.addAppender(ApplicationStatics.LOG4J_APPENDER);

          ApplicationProperties props = ApplicationProperties.load(ApplicationStatics.PROPFILE);
          String appUser = props.getProperty(ApplicationStatics.PROP_KEY_APP_USER);
          String appPwd = props.getProperty(ApplicationStatics.PROP_KEY_APP_PWD);
          String appHost = props.getProperty(ApplicationStatics.PROP_KEY_APP_HOST);
          String jdbcUrl = props.getProperty(ApplicationStatics.PROP_KEY_JDBC_URL);
          String jdbcDriver = props.getProperty(ApplicationStatics.PROP_KEY_JDBC_DRIVER);
          String keyMode = props.getProperty(ApplicationStatics.PROP_KEY_KEY_MODE);
          String loglevel = props.getProperty("Loglevel");
          // The level is set before the debug lines below, so those lines appear only when
          // Loglevel is DEBUG.
          logger.setLevel(this.initLogLevel(loglevel));
          logger.debug("user:        " + appUser);
          logger.debug("Password:    ********");
          logger.debug("Host:        " + appHost);
          logger.debug("JDBC-Url:    " + jdbcUrl);
          logger.debug("JDBC-Driver: " + jdbcDriver);
          returnMap.put(ApplicationStatics.PROP_KEY_APP_USER, appUser);
          returnMap.put(ApplicationStatics.PROP_KEY_APP_PWD, appPwd);
          returnMap.put(ApplicationStatics.PROP_KEY_APP_HOST, appHost);
          returnMap.put(ApplicationStatics.PROP_KEY_JDBC_URL, jdbcUrl);
          returnMap.put(ApplicationStatics.PROP_KEY_JDBC_DRIVER, jdbcDriver);
          returnMap.put(ApplicationStatics.PROP_KEY_KEY_MODE, keyMode);
      } catch (Exception ex) {
          logger.error("> Property Error: " + ex);
      }
      return returnMap;
  }
  
  /**
   * Maps a level name, ignoring case, to a log4j Level: "debug" gives DEBUG, while null, an
   * unknown name such as "TRACE", and "ERROR" all give ERROR.
   */
  private Level initLogLevel(String pLogLevel){
      if(pLogLevel==null){
          return Level.ERROR;
      }
      if(pLogLevel.equalsIgnoreCase("DEBUG")){
          return Level.DEBUG;
      }else if(pLogLevel.equalsIgnoreCase("INFO")){
          return Level.INFO;
      }else if(pLogLevel.equalsIgnoreCase("WARN")){
          return Level.WARN;
      }else if(pLogLevel.equalsIgnoreCase("ERROR")){
          return Level.ERROR;
      }else{
          return Level.ERROR;
      }
  }

  /**
   * Encodes text into the key form stored in the database by turning each listed character into a
   * #NAME# token; for example, <b>a b</b> becomes #LT#b#GT#a#WS#b#LT##SL#b#GT#. Null input returns
   * null.
   */
  private String convertSpecialCharsFromApex(String pVal){
  	logger.debug("convertSpecialCharsFromApex: begin with value <"+pVal+">");
  	if(pVal==null){
  		logger.debug("convertSpecialCharsFromApex: value is null ! return.");
  		return null;
  	}
  	
  	String retVal = pVal;
  	// The order of replacements causes no clashes because no token contains any replaced
  	// character; a # already in the input is left as it is.
  	retVal = retVal.replaceAll("<","#LT#");
  	retVal = retVal.replaceAll(">","#GT#");
  	retVal = retVal.replaceAll("/","#SL#");
  	retVal = retVal.replaceAll("&","#AMP#");
  	retVal = retVal.replaceAll("\"","#DQ#");
  	retVal = retVal.replaceAll(" ","#WS#");
  	// $ is escaped because replaceAll takes a regular expression, where a bare $ matches the end
  	// of input.
  	retVal = retVal.replaceAll("\\$","#DOL#");
  	retVal = retVal.replaceAll("%","#PCT#");
  	retVal = retVal.replaceAll("\n","#LB#");
  	// Spaces and line feeds are tokens by now, so trim only strips other control characters, such
  	// as tab or carriage return, from the ends.
  	retVal = retVal.trim();
  	// Keys longer than 4000 characters are cut to their first 4000, so two long sources sharing
  	// that prefix produce the same key.
  	if(retVal.length()>4000){
  		retVal = retVal.substring(0, 4000);
  	}
  	logger.debug("convertSpecialCharsFromApex: end. return <"+retVal+">");
  	return retVal;
  }
  
  /**
   * Undoes convertSpecialCharsFromApex token by token, for example turning a#WS#b back into "a b";
   * text cut off at 4000 characters is not restored.
   */
  private String revertSpecialCharsForApex(String pVal){
  	logger.debug("revertSpecialCharsFromKey: begin with value <"+pVal+">");
  	if(pVal==null){
  		logger.debug("revertSpecialCharsFromKey: value is null ! return.");
  		return null;
  	}
  	
  	String retVal = pVal;
  	retVal = retVal.replaceAll("#LT#","<");
  	retVal = retVal.replaceAll("#GT#",">");
  	retVal = retVal.replaceAll("#SL#","/");
  	retVal = retVal.replaceAll("#AMP#","&");
  	retVal = retVal.replaceAll("#DQ#","\"");
  	retVal = retVal.replaceAll("#WS#"," ");
  	retVal = retVal.replaceAll("#DOL#","$");
  	retVal = retVal.replaceAll("#PCT#","%");
  	retVal = retVal.replaceAll("#LB#","\n");
  	retVal = retVal.trim();
  	logger.debug("revertSpecialCharsFromKey: end. return <"+retVal+">");
  	return retVal;
  }
  
  public static void main(String[] args) {
		String inFileNameDefault  = "C:\\temp\\f1015_1016_en_de.xlf";
  	
  	String inFileName = null;
  	String outFileName = null;
		DomApexTranslationParser doc = new DomApexTranslationParser();
		
		if(args.length<2){
	  	logger.error("*************************************************************************************************");
	  	logger.error("java DomAPexTranslationParser <import/export> <dest-filename> <target-filename (only for export)>");
	  	logger.error("*************************************************************************************************");
    	logger.debug("... use default FILES for IMPORT !!! no EXPORT specified.");
    	inFileName = inFileNameDefault;
    	doc.importTranslation(inFileName);
		}else if(args[0].equalsIgnoreCase("import")){
    	inFileName = args[1];
    	doc.importTranslation(inFileName);
		}else if(args[0].equalsIgnoreCase("export")){
			// Export without an output name only logs the usage text.
			if(args.length<3){
		  	logger.error("*************************************************************************************************");
		  	logger.error("java DomAPexTranslationParser <import/export> <dest-filename> <target-filename (only for export)>");
		  	logger.error("*************************************************************************************************");
			}else{
	    	inFileName = args[1];
	    	outFileName = args[2];
	    	doc.exportTranslation(inFileName, outFileName);
			}	
		}else{
	  	logger.error("*************************************************************************************************");
	  	logger.error("java DomAPexTranslationParser <import/export> <dest-filename> <target-filename (only for export)>");
	  	logger.error("*************************************************************************************************");
		}
  }
  
}

/*
 * Reads and writes rows of the sys_translation table, all scoped to the owner_id
 * ApplicationStatics.APPLICATION_USER_ID. One connection is opened lazily by getConnection and
 * reused by every method until closeConnection. Auto-commit is off, so storeTranslation commits
 * each insert itself. storeTranslation uses the per-key lookup to skip keys already stored, while
 * the map lookup supplies export.
 */
package com.veldemex;

import com.veldemex.config.ApplicationStatics;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.jdbc.driver.OracleDriver;

import org.apache.log4j.Logger;

public class TranslationDAO {
  private static Logger logger = Logger.getLogger(TranslationDAO.class);

	/**
	 * Shared connection that is null until the first query and reopened if found closed.
	 */
	private Connection dbConnection;


	/**
	 * Opens a new connection only when none exists or the last one is closed, registering the
	 * Oracle driver with DriverManager before connecting.
	 */
	private Connection getConnection(String jdbcDriver, String jdbcUrl, String appUser, String appPwd) throws Throwable{
		if(dbConnection==null || dbConnection.isClosed()){
			DriverManager.registerDriver(new OracleDriver());
			dbConnection = DriverManager.getConnection(jdbcUrl,appUser, appPwd);
			// With auto-commit off, inserts stay uncommitted until con.commit() in
			// storeTranslation.
			dbConnection.setAutoCommit(false);
		}
  	return dbConnection;
	}

	
  public void closeConnection(){
	  try{
	  	if(dbConnection!=null){
	  		dbConnection.close();
	  	}
	  }catch(Throwable thr){
	  	thr.printStackTrace();
	  }
  }
	
  /**
   * Inserts one (language, key, translation) row unless a row for that language and key already
   * exists; existing rows are not updated. Null arguments are logged and ignored, and every
   * exception is logged and swallowed, so callers see no failure.
   */
  public void storeTranslation( String pJdbcDriver, String pJdbcUrl, String pUsername, String pPassword, String pLang, String pKey, String pTranslation){
  	try{
  		if(pLang==null|| pKey==null|| pTranslation==null){
  			logger.error("null found !");
  			return;
  		}

  		logger.debug("storeTranslation: key <"+pKey+">");
      Connection con = getConnection(pJdbcDriver, pJdbcUrl, pUsername, pPassword);
      PreparedStatement stmt = con.prepareStatement("insert into sys_translation (owner_id, language, key, translation) values("+ApplicationStatics.APPLICATION_USER_ID+", ?, ?, ?)");
      // The existence check runs on the same connection before the prepared insert executes.
      Translation trans = getTranslationsForLanguage(pJdbcDriver, pJdbcUrl, pUsername, pPassword, pLang, pKey);
      if(trans==null){
      	logger.debug("inserting lang="+pLang+" key="+pKey);
      	stmt.setString(1, pLang);
      	stmt.setString(2, pKey);
      	stmt.setString(3, pTranslation);
      	stmt.executeUpdate();
        con.commit();
      	logger.debug("... inserted");
      }else{
      	logger.debug("Translations exists in database ! Nothing to do.");
      }
      stmt.close();
  	}catch( SQLException sqlEx){  		
  		System.err.println("SQLEx: storeTranslation: key <"+pKey+"> transl <"+pTranslation+">");
    	logger.error("storeTranslation: key <"+pKey+"> transl <"+pTranslation+">");
  		sqlEx.printStackTrace();
  	}catch( Throwable thr){  		
  		System.err.println("Thr: storeTranslation: key <"+pKey+"> transl <"+pTranslation+">");
    	logger.error("storeTranslation: key <"+pKey+"> transl <"+pTranslation+">");
  		thr.printStackTrace();
  	}
  }
  
  /**
   * Returns every stored key for pLang mapped to a Translation, skipping rows with a null key or
   * translation. An empty result, or a failure before any row is read, gives null.
   */
  public HashMap getTranslationsForLanguage(String pJdbcDriver, String pJdbcUrl, String pUsername, String pPassword, String pLang){
  	HashMap retMap = new HashMap();
  	try{
      Connection con = getConnection(pJdbcDriver, pJdbcUrl, pUsername, pPassword);
      logger.debug("search for translations with language="+pLang);
      String queryStr = "select key, translation from sys_translation where owner_id="+ApplicationStatics.APPLICATION_USER_ID+" and language=?"; 
      PreparedStatement stmt = con.prepareStatement(queryStr);
      stmt.setString(1, pLang);
      ResultSet result = stmt.executeQuery();
      Translation translation;
      
      while (result.next()) {
        String key = result.getString("key");
        String trans = result.getString("translation");
        logger.debug("readed key="+key+" trans="+trans);
        
        if(key!=null && trans!=null){
        	translation = new Translation();
        	translation.setKey(key);
        	translation.setTranslationString(trans);
        	retMap.put(key, translation);        
        }
        
      }

      result.close();
      stmt.close();
      
      logger.debug("returnMap="+retMap.size());

  	}catch(Throwable thr){
  		thr.printStackTrace();
  	}
  	
  	if(retMap.size()<=0) retMap=null;
  	return retMap;
  }
  
  /**
   * Looks up one key for one language and returns it as a Translation, or null when no row matches
   * or the stored text is null. SQL errors propagate to the caller.
   */
  public Translation getTranslationsForLanguage(String pJdbcDriver, String pJdbcUrl, String pUsername, String pPassword, String pLang, String pKey) throws Throwable{
     Translation retTranslation = null;
   	 Connection con = getConnection(pJdbcDriver, pJdbcUrl, pUsername, pPassword);
   	 String queryStr = "select translation from sys_translation where owner_id="+ApplicationStatics.APPLICATION_USER_ID+" and language=? and key=?"; 
   	 PreparedStatement stmt = con.prepareStatement(queryStr);
   	 stmt.setString(1, pLang);
   	 stmt.setString(2, pKey);
   	 ResultSet result = stmt.executeQuery();
   	 
   	 logger.debug("lang="+pLang+" key="+pKey+" size="+result.getFetchSize());
   	 
   	 // A row is read only when the driver reports a fetch size above zero; with several matching
   	 // rows, only the first is used.
   	 if (result!=null && result.getFetchSize()>0 && result.next()) {
       String trans = result.getString("translation");
       logger.debug("readed key="+pKey+" trans="+trans);
       
       if(pKey!=null && trans!=null){
       	retTranslation = new Translation();
       	retTranslation.setKey(pKey);
       	retTranslation.setTranslationString(trans);
       }
   		logger.error("Translation found for language="+pLang+" and key="+pKey);
   	 }
   	 result.close();
   	 stmt.close();
   		
   	return retTranslation;
  }
  
}

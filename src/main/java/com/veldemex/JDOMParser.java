/*
 * Wraps JDOM: getJDomDocument builds a Document from a file path with a SAXBuilder, and
 * writeXmlOutput serialises a Document to a file.
 */
package com.veldemex;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class JDOMParser {
    private static Logger logger = Logger.getLogger(JDOMParser.class);


		private void initFields(){
			this.document = null;
		}
	
    private Document document;

	  /**
	   * Builds the document, then prints the file name to standard output; parse exceptions
	   * propagate to the caller.
	   */
	  public Document parse(String filename) throws Exception {
	      Document document = getJDomDocument(filename);
	      System.out.println("Parsing " + filename);

	      return document;
	  }

	  /**
	   * Writes pDoc to pFileName, replacing any existing file; exceptions are printed and not
	   * passed on.
	   */
	  public void writeXmlOutput(Document pDoc, String pFileName){
	  	try{
	      FileOutputStream xmlOut = new FileOutputStream(pFileName);
	      XMLOutputter outputter = new XMLOutputter();  
	      //fix UTF-8
	      Format format = outputter.getFormat();
	      format.setEncoding("UTF-8");
	      outputter.output(pDoc, xmlOut);  
	      xmlOut.close();
	  	}catch ( Exception ex ){
	  		ex.printStackTrace();
	  	}
	  }
	  
	  public Document getJDomDocument(String pFileName) throws Exception{
        SAXBuilder saxBuilder = new SAXBuilder();
        //do not resolve external entities or DTDs
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // build reads the whole file and throws on malformed XML or I/O errors.
        Document doc = saxBuilder.build(new File(pFileName));
        return doc;
	  }

	  public JDOMParser() {
	    super();
	    initFields();
	  }

	}

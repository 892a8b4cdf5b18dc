package com.veldemex;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class CodeGenerator
{
    //-----------------------------------------------------
    // Constants
    //-----------------------------------------------------
    public final static String INCLUDE_DELIMITER = "+#";
    /**
     * Stands for "+#" while the text is split, so that '#' marks only placeholders. A control
     * character, so that no character of ordinary text is taken for an include boundary.
     */
    public final static String TEMP_INCLUDE_DELIMITER = "\u0001";
    
    //-----------------------------------------------------
    // Variables
    //-----------------------------------------------------
    // key: includeKey
    // value: <text>
    private Map<String, String> includeMap;
    
    // key: includeKey
    // value: Constant
    private Map<String, String> includeConstantMap;
    
    // <key:text>
    // key: variableKey
    // value: Constant;
    private Map<String, String> variableConstantMap;
    
    private String convertedText;
    private String rawText;
    
    private boolean addVariablesAsPlaceHolder;
    
    private boolean useIncludeSyntax;

    //-----------------------------------------------------
    // Constructors
    //-----------------------------------------------------
    public CodeGenerator()
    {
        super();
        init();
    }

    //-----------------------------------------------------
    // Utility methods
    //-----------------------------------------------------
    /**
     * Decodes the delimiter to temp
     * @param rawText
     * @return
     */
    private static String decodeToTemp(String rawText)
    {
        return(rawText.replace(INCLUDE_DELIMITER, TEMP_INCLUDE_DELIMITER));
    }

    /**
     * Reencodes the delimiter from temp to old one
     * @param tempText
     * @return
     */
    private static String encodeFromTemp(String tempText)
    {
        return(tempText.replace(TEMP_INCLUDE_DELIMITER, INCLUDE_DELIMITER));
    }

    /**
     * PL/SQL local variable for a key: "l_" plus the lower-case key, capped at 30 characters
     * like the declarations in outputCode
     * @param key
     * @return
     */
    private static String localName(String key)
    {
        return("l_" + (key.length() > 28 ? key.toLowerCase().substring(0, 28) : key.toLowerCase()));
    }

    //-----------------------------------------------------
    // Methods
    //-----------------------------------------------------
    private void init()
    {
        this.includeMap = new HashMap<String, String>();
        this.includeConstantMap = new HashMap<String, String>();
        this.variableConstantMap = new HashMap<String, String>();
        this.convertedText = null;
        this.rawText = null;

        this.addVariablesAsPlaceHolder = false;
        this.useIncludeSyntax = false;
    }

    /**
     * Returns true when a problem was logged. The maps are cleared first, so only keys of this
     * text appear in the output.
     */
    private boolean compile(String rawText)
    {
        boolean returnError = false;

        // After this swap TEMP_INCLUDE_DELIMITER marks includes and '#' marks only placeholders.
        this.rawText = decodeToTemp(rawText);
        this.convertedText = "";
        this.includeMap.clear();
        this.includeConstantMap.clear();
        this.variableConstantMap.clear();
        if (this.rawText != null)
        {
            // The '#' in href="#" would be read as a placeholder boundary and shift the pairing of
            // every later '#'.
            if(this.rawText.indexOf("=\"#\"") != -1)
            {
                returnError = true;
                this.log("Please remove any self links href=\"#\"");
            }

            // Tokens alternate text, include, text. For example "a+#KEY:Hello+#b" gives "a",
            // "KEY:Hello", "b". Empty tokens are kept, so text starting with an include, or two
            // adjacent includes, keeps this pairing.
            Iterator<String> includeTokens = Arrays.asList(this.rawText.split(TEMP_INCLUDE_DELIMITER, -1)).iterator();

            while(includeTokens.hasNext())
            {
                String aInclude = null;
                String aBeforeInclude = includeTokens.next().replace("'", "''");

                if (includeTokens.hasNext())
                {
                    aInclude = includeTokens.next();
                }
                else
                {
                    aInclude = null;
                }

                if (aInclude != null)
                {
                    StringTokenizer includeParts = new StringTokenizer(aInclude, ":");
                    String includeKey = null;
                    String includeValue = null;
                    String includeConstant = null;

                    // Needs exactly key and text. An empty text or an extra ':' is an error, yet
                    // the whole token is still stored as the key with a null constant.
                    if (includeParts.countTokens() != 2)
                    {
                        returnError = true;

                        log("the following include requires the syntax <key:text>: <"+aInclude+">");
                        includeKey = aInclude;
                        includeValue = aInclude;
                        includeConstant = null;

                    }
                    else
                    {
                        includeKey = includeParts.nextToken();
                        includeValue = includeParts.nextToken();

                        int includeKeyLength = includeKey.length();
                        // Caps the constant at 30 characters: "G_TK_" plus 25. Keys sharing their
                        // first 25 characters map to the same constant.
                        if (includeKeyLength > 25)
                        {
                            includeConstant = "G_TK_" + includeKey.toUpperCase().substring(0, 25);
                        }
                        else
                        {
                            includeConstant = "G_TK_" + includeKey.toUpperCase();
                        }
                    }

                    this.includeMap.put(includeKey, includeValue);
                    this.includeConstantMap.put(includeKey, includeConstant);

                    String includeStr = "";

                    if (this.useIncludeSyntax == true)
                    {
                        // These markers become "+#" again at the end of outputCode.
                        includeStr = TEMP_INCLUDE_DELIMITER + "'||pkg_translation." + includeConstant + "||'"+TEMP_INCLUDE_DELIMITER;
                    }
                    else
                    {
                        includeStr = "'||" + localName(includeKey)+"||'";
                    }
                    this.convertedText = this.convertedText + aBeforeInclude + includeStr;

                }
                else
                {
                    this.convertedText = this.convertedText + aBeforeInclude;
                }
            }

            // Now search for placeholders
            // <*#xxx#>
            Iterator<String> variableTokens = Arrays.asList(this.rawText.split("#", -1)).iterator();

            if (variableTokens != null)
            {
                while(variableTokens.hasNext())
                {
                    // Skip the text before the placeholder
                    variableTokens.next();

                    if (variableTokens.hasNext())
                    {
                        String variableKey = variableTokens.next();
                        String variableConstant = null;

                        int variableKeyLength = variableKey.length();
                        if (variableKeyLength > 25)
                        {
                            variableConstant = "G_PH_" + variableKey.toUpperCase().substring(0, 25);
                        }
                        else
                        {
                            variableConstant = "G_PH_" + variableKey.toUpperCase();
                        }

                        this.variableConstantMap.put(variableKey, variableConstant);

                        // Time to replace the convertedText
                        String replacementStr = "pkg_translation." + variableConstant;

                        if (this.addVariablesAsPlaceHolder == false)
                        {
                            replacementStr = localName(variableKey);
                        }

                        // Replaces every occurrence. For example "#NAME#" becomes "'||l_name||'"
                        // when placeholders are not added.
                        this.convertedText = this.convertedText.replace("#"+variableKey+"#", "'||" + replacementStr + "||'");
                    }
                }
            }
        }
        return(returnError);
    }

    private String outputCode()
    {
        String returnStr = "";
        boolean error = false;

        if (error == false)
        {
            // global placeholders
            returnStr = returnStr + "\n\n Paste and adapt this code in your pkg_translation package:\n";

            // HashMap order is unspecified, so keys are sorted to make the output repeatable.
            List<String> variableKeyColl = new LinkedList(this.variableConstantMap.keySet());
            Collections.sort(variableKeyColl);

            if (variableKeyColl != null)
            {
                for (String aVariableKey : variableKeyColl)
                {
                    String aVariableConstant = this.variableConstantMap.get(aVariableKey);

                    // The constant holds the literal "#key#" so the runtime replace can find it in
                    // the translated text.
                    String createTransStr = aVariableConstant + " CONSTANT VARCHAR2(50) :='#"+aVariableKey+"#';\n";
                    returnStr = returnStr + createTransStr;
                }
            }
            returnStr = returnStr + "\n";


            // global translations
            List<String> includeKeyColl = new LinkedList(this.includeMap.keySet());
            Collections.sort(includeKeyColl);

            if (includeKeyColl != null)
            {
                for (String aIncludeKey : includeKeyColl)
                {
                    String aIncludeConstant = this.includeConstantMap.get(aIncludeKey);

                    // An include constant's value is its key, which is the lookup key for
                    // get_translation.
                    String createTransStr = aIncludeConstant + " CONSTANT VARCHAR2(50) :='"+aIncludeKey+"';\n";
                    returnStr = returnStr + createTransStr;
                }
            }

            // database insertions
            returnStr = returnStr + "\n\n Paste and adapt this code in your installation scripts \n";
            if (includeKeyColl != null)
            {
                for (String aIncludeKey : includeKeyColl)
                {
                    String aIncludeStr = this.includeMap.get(aIncludeKey).replace("'", "''");
                    String aIncludeConstant = this.includeConstantMap.get(aIncludeKey);

                    // Both languages receive the same source text.
                    String createTransStr =     "pkg_translation.create_translation('de', pkg_translation." + aIncludeConstant + ", '" + aIncludeStr + "');\n" +
                                                "pkg_translation.create_translation('en', pkg_translation." + aIncludeConstant + ", '" + aIncludeStr + "');\n";
                    returnStr = returnStr + createTransStr;
                }
            }

            if (error == false)
            {
                returnStr = returnStr + "\n\n Paste and adapt this code in your runtime-script:\n\n";

                // Create the variables
                if (this.isUseIncludeSyntax() == false)
                {
                    if (this.includeConstantMap.size() > 0)
                    {
                        List<String> includeKeyList = new LinkedList(this.includeConstantMap.keySet());
                        Collections.sort(includeKeyList);

                        for (String aVariable : includeKeyList)
                        {
                            // Caps the local name at 30 characters: "l_" plus 28.
                            if (aVariable.length() > 28)
                            {
                                aVariable = "l_" + aVariable.toLowerCase().substring(0, 28);
                            }
                            else
                            {
                                aVariable = "l_" + aVariable.toLowerCase();
                            }
                            returnStr = returnStr + "   " + aVariable + " VARCHAR2(200); \n";
                        }
                    }
                }

                if (this.variableConstantMap.size() > 0)
                {
                    List<String> variableKeyList = new LinkedList(this.variableConstantMap.keySet());
                    Collections.sort(variableKeyList);

                    for (String aVariable : variableKeyList)
                    {
                        if (aVariable.length() > 28)
                        {
                            aVariable = "l_" + aVariable.toLowerCase().substring(0, 28);
                        }
                        else
                        {
                            aVariable = "l_" + aVariable.toLowerCase();
                        }
                        returnStr = returnStr + "   " + aVariable + " VARCHAR2(200); \n";
                    }
                }

                returnStr = returnStr + "\n";
                returnStr = returnStr + "   l_text VARCHAR2(32767); \n";
                returnStr = returnStr + "   l_language VARCHAR2(2) :='de';\n";
                returnStr = returnStr + "\n";

                // Populate the variables
                if (this.isUseIncludeSyntax() == false)
                {
                    if (this.includeConstantMap.size() > 0)
                    {
                        List<String> includeKeyList = new LinkedList(this.includeConstantMap.keySet());
                        Collections.sort(includeKeyList);

                        for (String aVariable : includeKeyList)
                        {
                            String aVariableConstant = this.includeConstantMap.get(aVariable);

                            if (aVariable.length() > 28)
                            {
                                aVariable = "l_" + aVariable.toLowerCase().substring(0, 28);
                            }
                            else
                            {
                                aVariable = "l_" + aVariable.toLowerCase();
                            }
                            returnStr = returnStr + "   " + aVariable + " := pkg_translation.get_translation(p_lang, pkg_translation." + aVariableConstant + ");\n";
                        }
                    }
                }

                // Process the text
                returnStr = returnStr + "l_text := '" + this.convertedText + "';\n\n";

                // Populate the text according to language
                returnStr = returnStr + "l_text := pkg_translation.get_translation(p_lang, l_text);\n\n";

                // Replace the rest with the variable placeholders
                if (this.variableConstantMap.size() > 0)
                {
                    List<String> variableKeyList = new LinkedList(this.variableConstantMap.keySet());
                    Collections.sort(variableKeyList);

                    for (String aVariable : variableKeyList)
                    {
                        String aVariableConstant = this.variableConstantMap.get(aVariable);
                        returnStr = returnStr + "l_text := replace(l_text, pkg_translation." + aVariableConstant + ", " + localName(aVariable) +");\n";
                    }
                }
            }
            // Turns the markers added in compile back into "+#".
            returnStr = encodeFromTemp(returnStr);
        }

        return(returnStr);
    }

    public String generatePLSQLCode(String rawText)
    {
        String returnStr = null;

        // Returns null when compile reported an error. The maps keep whatever was parsed.
        if (compile(rawText) == false)
        {
            returnStr = outputCode();
        }

        return(returnStr);
    }

    //-----------------------------------------------------
    // Getters/Setters
    //-----------------------------------------------------
    public void setAddVariablesAsPlaceHolder(boolean addVariablesAsPlaceHolder)
    {
        this.addVariablesAsPlaceHolder = addVariablesAsPlaceHolder;
    }

    public boolean isAddVariablesAsPlaceHolder()
    {
        return this.addVariablesAsPlaceHolder;
    }

    //-----------------------------------------------------
    // Setters/getters
    //-----------------------------------------------------
    public void setUseIncludeSyntax(boolean useIncludeSyntax)
    {
        this.useIncludeSyntax = useIncludeSyntax;
    }

    public boolean isUseIncludeSyntax()
    {
        return useIncludeSyntax;
    }


    
    //------------------------------------------------
    // Debug
    //------------------------------------------------
    public static void log(String text)
    {
        System.out.println("Log: "+text);
    }
    
    //----------------------------------------
    // Tests
    //----------------------------------------
    public static void main(String[] args)
    {
        // The include has nothing after ':', so it splits into one part. compile flags it and this
        // run prints "null".
        String rawText = "xxx\n" + INCLUDE_DELIMITER + "EVT_ERR_HUMAN_TASK:" + INCLUDE_DELIMITER + " xxx";
            
        CodeGenerator generator = new CodeGenerator();
        
        // Add variables with placeholders ?
        generator.setAddVariablesAsPlaceHolder(false);
        generator.setUseIncludeSyntax(false);
        
        String convertedText = generator.generatePLSQLCode(rawText);
        
        System.out.println(convertedText);
    }    
}

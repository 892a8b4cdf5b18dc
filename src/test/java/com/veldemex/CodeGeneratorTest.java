package com.veldemex;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodeGeneratorTest {
	private static final String TEXT = "Hello +#GREET:Welcome+# dear #NAME#.";

	private static void assertHas(String pCode, String... pLines) {
		for (String line : pLines) {
			assertTrue(pCode, pCode.contains(line + "\n"));
		}
	}

	@Test
	public void includeAndPlaceholderGiveConstantsTranslationsAndRuntimeLines() {
		assertHas(new CodeGenerator().generatePLSQLCode(TEXT),
				"G_PH_NAME CONSTANT VARCHAR2(50) :='#NAME#';",
				"G_TK_GREET CONSTANT VARCHAR2(50) :='GREET';",
				"pkg_translation.create_translation('de', pkg_translation.G_TK_GREET, 'Welcome');",
				"pkg_translation.create_translation('en', pkg_translation.G_TK_GREET, 'Welcome');",
				"   l_greet := pkg_translation.get_translation(p_lang, pkg_translation.G_TK_GREET);",
				"l_text := 'Hello '||l_greet||' dear '||l_name||'.';",
				"l_text := replace(l_text, pkg_translation.G_PH_NAME, l_name);");
	}

	@Test
	public void includeSyntaxAndPlaceholderOptionsChangeTheTextLine() {
		CodeGenerator generator = new CodeGenerator();
		generator.setUseIncludeSyntax(true);
		assertHas(generator.generatePLSQLCode(TEXT), "l_text := 'Hello +#'||pkg_translation.G_TK_GREET||'+# dear '||l_name||'.';");

		generator = new CodeGenerator();
		generator.setAddVariablesAsPlaceHolder(true);
		assertHas(generator.generatePLSQLCode(TEXT), "l_text := 'Hello '||l_greet||' dear '||pkg_translation.G_PH_NAME||'.';");
	}

	@Test
	public void selfLinkOrIncludeWithoutTextGivesNull() {
		assertNull(new CodeGenerator().generatePLSQLCode("<a href=\"#\">#NAME#</a>"));
		assertNull(new CodeGenerator().generatePLSQLCode("xxx\n+#EVT_ERR_HUMAN_TASK:+# xxx"));
	}
}

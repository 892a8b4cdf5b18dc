/*
 * Tests CodeGenerator.generatePLSQLCode on texts that mix include markers of the form +#KEY:text+#
 * with placeholders of the form #NAME#. The generated PL/SQL is expected to hold key constants, de
 * and en translation inserts, local lookups, the assembled l_text line and a replace line for each
 * placeholder. Two options change only the l_text line. Some malformed input makes the method
 * return null.
 */
package com.veldemex;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodeGeneratorTest {
	private static final String TEXT = "Hello +#GREET:Welcome+# dear #NAME#.";

	/**
	 * Each expected string must end a line of the generated code, and the whole code is shown as
	 * the failure message.
	 */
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
		// With include syntax the +# markers stay in the literal around the key constant, instead
		// of the l_greet variable taking their place.
		assertHas(generator.generatePLSQLCode(TEXT), "l_text := 'Hello +#'||pkg_translation.G_TK_GREET||'+# dear '||l_name||'.';");

		generator = new CodeGenerator();
		generator.setAddVariablesAsPlaceHolder(true);
		// With this option the G_PH_NAME constant stands in the text where l_name would otherwise
		// be.
		assertHas(generator.generatePLSQLCode(TEXT), "l_text := 'Hello '||l_greet||' dear '||pkg_translation.G_PH_NAME||'.';");
	}

	@Test
	public void keysOver28CharactersUseTheDeclaredLocalNames() {
		// Long keys are cut so that names stay at 30 characters: l_ plus 28 lowercase characters
		// gives l_include_key_longer_than_28_c, and G_PH_ plus 25 characters gives
		// G_PH_PLACEHOLDER_LONGER_THAN_2.
		assertHas(new CodeGenerator().generatePLSQLCode("a +#INCLUDE_KEY_LONGER_THAN_28_CHARS:Hi+# #PLACEHOLDER_LONGER_THAN_28_CHARS#"),
				"   l_include_key_longer_than_28_c VARCHAR2(200); ",
				"   l_placeholder_longer_than_28_c VARCHAR2(200); ",
				"l_text := 'a '||l_include_key_longer_than_28_c||' '||l_placeholder_longer_than_28_c||'';",
				"l_text := replace(l_text, pkg_translation.G_PH_PLACEHOLDER_LONGER_THAN_2, l_placeholder_longer_than_28_c);");
	}

	@Test
	public void apostrophesAreDoubledInLiterals() {
		// The apostrophes are doubled in the translation literal and in the text literal alike.
		assertHas(new CodeGenerator().generatePLSQLCode("It's +#K:Don't+#"),
				"pkg_translation.create_translation('de', pkg_translation.G_TK_K, 'Don''t');",
				"l_text := 'It''s '||l_k||'';");
	}

	@Test
	public void leadingOrAdjacentIncludesAndPlaceholdersAndAtSignsKeepTheirRoles() {
		// Adjacent includes leave an empty '' literal between them and at the start; an @ in plain
		// text stays inside the literal untouched.
		assertHas(new CodeGenerator().generatePLSQLCode("+#A:x+#+#B:y+# b"), "l_text := ''||l_a||''||l_b||' b';");
		assertHas(new CodeGenerator().generatePLSQLCode("#NAME#, mail a@b.com"),
				"l_text := ''||l_name||', mail a@b.com';",
				"l_text := replace(l_text, pkg_translation.G_PH_NAME, l_name);");
	}

	@Test
	public void selfLinkOrIncludeWithoutTextGivesNull() {
		// A lone # before a placeholder, or an include with nothing after the colon, makes
		// generation return null.
		assertNull(new CodeGenerator().generatePLSQLCode("<a href=\"#\">#NAME#</a>"));
		assertNull(new CodeGenerator().generatePLSQLCode("xxx\n+#EVT_ERR_HUMAN_TASK:+# xxx"));
	}
}

/*
 * Extends Prompt without adding methods; only the type itself differs.
 */
package ui.prompt.kind;

import ui.prompt.Prompt;

public interface HtmlPrompt extends Prompt{

}

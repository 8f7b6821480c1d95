/*
 * Declares no methods, so implementing it requires and adds nothing.
 */
package ui.prompt;

public interface PromptListener {
}

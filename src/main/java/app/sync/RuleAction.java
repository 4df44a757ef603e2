/*
 * Enumerates the rule actions ALLOW, ALLOW_TEMP, BLOCK and BLOCK_TEMP.
 */
package app.sync;

public enum RuleAction {
	ALLOW, ALLOW_TEMP, BLOCK, BLOCK_TEMP
}

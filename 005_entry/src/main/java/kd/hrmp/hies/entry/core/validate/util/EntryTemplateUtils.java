/*
 * Declares a public class with no members.
 */
package kd.hrmp.hies.entry.core.validate.util;

public class EntryTemplateUtils {
}

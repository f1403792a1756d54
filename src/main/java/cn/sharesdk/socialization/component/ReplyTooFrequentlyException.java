/*
 * An unchecked exception type with no members beyond its serial version id.
 */
package cn.sharesdk.socialization.component;

/** 回复太频繁 */
public class ReplyTooFrequentlyException extends RuntimeException {
	private static final long serialVersionUID = 5410268663302980962L;

}

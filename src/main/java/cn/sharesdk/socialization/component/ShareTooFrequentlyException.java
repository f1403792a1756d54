/*
 * An unchecked exception type; it adds nothing but a serial version id.
 */
package cn.sharesdk.socialization.component;

/** 分享太频繁 */
public class ShareTooFrequentlyException extends RuntimeException{
	private static final long serialVersionUID = -7690505859826251195L;
}

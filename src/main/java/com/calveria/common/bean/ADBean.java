/*
 * Data holder for one ad entry, with the picture URL, link and title in public fields.
 */
package com.calveria.common.bean;

public class ADBean {
    public String picUrl;
    public String link;
    public String title;
}

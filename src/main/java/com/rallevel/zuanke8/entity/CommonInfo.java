/*
 * Holds the summary fields of one thread, all as strings, and can be sent through Java
 * serialization.
 */
package com.rallevel.zuanke8.entity;

import java.io.Serializable;

public class CommonInfo implements Serializable{

    /**
     * A fixed serialVersionUID keeps stored or passed forms readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public String tid;
    public String author;
    public String subject;
    public String replies;
    public String views;
    public String readperm;
    public String authorid;
    public String avatar;
}

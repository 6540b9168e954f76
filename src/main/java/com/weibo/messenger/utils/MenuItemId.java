/*
 * Holds integer identifiers for menu items as public constants, numbered consecutively from 2001
 * to 2008.
 */
package com.weibo.messenger.utils;

/**
 * Each constant has a distinct value, so code that compares them can tell every item apart; a new
 * item can take 2009.
 */
public class MenuItemId {

    public static final int EDIT_REMARK             = 2001;

    public static final int INVITE                  = 2002;

    public static final int CHECK_FRIEND            = 2003;
    
    public static final int ADD_FAV                 = 2004;

    public static final int ADD_BLACK               = 2005;
    
    public static final int REMOVE_BLACK            = 2006;

    public static final int REMOVE_FAV              = 2007;

    public static final int WEIBO_PAGE              = 2008;
}

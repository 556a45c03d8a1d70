/*
 * Builds every platform endpoint by joining a fixed path to one base address. The base and every
 * endpoint are fixed once, when the class is first initialised.
 */
package com.dorlavia.unity.plugin;

/**
 * The platform's API URLs. The system property dorlavia.api.url points them at another address.
 */
public class DorlaViaConfigure {

    /**
     * This is not a compile-time constant, so other classes read it at run time rather than having
     * it inlined. The property must be set before anything first touches this class, which is why
     * the tests set it first.
     */
    public static final String URL_DORLAVIA_API = System.getProperty("dorlavia.api.url", "https://api.dorlavia.com");

    /**
     * Each endpoint is the base followed by its path, for example the base plus /access/init.
     */
    public static final String URL_DORLAVIA_API_ACCESS_INIT = URL_DORLAVIA_API + "/access/init";
    public static final String URL_DORLAVIA_API_ACCESS_ADID = URL_DORLAVIA_API + "/access/adid";
    public static final String URL_DORLAVIA_COUPON_USE = URL_DORLAVIA_API + "/coupon/use";
    public static final String URL_DORLAVIA_POSTBOX_ITEM = URL_DORLAVIA_API + "/postbox/item";
    public static final String URL_DORLAVIA_POSTBOX_ITEM_USE = URL_DORLAVIA_API + "/postbox/item/use";
    public static final String URL_DORLAVIA_POSTBOX_ITEM_SEND = URL_DORLAVIA_API + "/postbox/item/send";
    public static final String URL_DORLAVIA_POSTBOX_FRIEND_ITEM_SEND = URL_DORLAVIA_API + "/postbox/friend/item/send";
    public static final String URL_DORLAVIA_RECEIPT_AOS = URL_DORLAVIA_API + "/receipt/aos";
}

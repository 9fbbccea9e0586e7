package cn.com.garrolix.xrm.model;

/**
 * Server addresses of an enterprise (api/v2/appurl): the business server, the SMS server and
 * the custom server. Field names are the wire names.
 */
public class BaseUrl {
    public String ServiceOne_SalesAPP;
    public String ServiceOne_fssmsapi;
    public String OneMars_url;
}

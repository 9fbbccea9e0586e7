package cn.com.garrolix.xrm.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Privacy agreements of the user's enterprise, one PrivacyEntity per function (its type), as
 * part of the user profile. Posted back to api/PrivacyAgreement/SavePrivacyLog with the agreed
 * entries to log the user's consent.
 */
public class Privacy implements Serializable {
    public ArrayList<PrivacyEntity> privacyList;
}

/*
 * Keeps the current client's profile in one shared instance: identity (uid, id, hash), name parts,
 * phone, referral code, bonus balances, the push flag and the default card. Values move between
 * memory and SharedPreferences only through loadFromPreferences and saveToPreferences, which is
 * also reached through saveDefault after setContext. A non-blank uid marks the client as
 * registered. Bonuses change through setBonuses, which depends on AppConfig.positionSaved, or
 * through updateBonuses, which reports whether anything changed.
 */
package ru.calbeto.maximaclient.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.calbeto.util.StringUtils;

public class ClientProfile {
    static Object lock = new Object();
	static ClientProfile instance;
	
	private ClientProfile() {
	
	}
	
	/**
	 * Synchronized, so two threads making the first call at the same moment still end up with one
	 * instance.
	 */
	public static synchronized ClientProfile getInstance () {
		if (instance == null) {
			instance = new ClientProfile();
		}
		return instance;
	}
	
	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	Context context;
	
	int clientId;
	String referralCode = "";
    int bonusAmount;
	public int bonusAccount;
	public int bonusReserve;
	public int bonusFixed;

	long clientHash;
	
	String phone = "";
	String patronymic = "";

	String surname = "";
	
	String name = "";

	String uid = "";

    private boolean pushEnabled;
    
    private String defcardId;
    private String defcardRebill;

    /**
     * When AppConfig.positionSaved is false, all four balances are zeroed whatever was passed. For
     * example, (100, 50, 10, 5) is stored as given when the flag is set and becomes (0, 0, 0, 0)
     * when it is not.
     */
    public void setBonuses(int bonusAccount, int bonusAmount, int bonusReserve, int bonusFixedAmount) {
    	if (AppConfig.positionSaved) {
	        this.bonusAccount = bonusAccount;
	    	this.bonusAmount = bonusAmount;
	        this.bonusReserve = bonusReserve;
			this.bonusFixed = bonusFixedAmount;
    	} else {
	        this.bonusAccount = 0;
	    	this.bonusAmount = 0;
	        this.bonusReserve = 0;        
			this.bonusFixed = 0;        
    	}
    }

	public void setClientHash(long clientHash) {
		this.clientHash = clientHash;		
	}
	
	/**
	 * The uid is taken only while the stored one is blank, so an uid that is already known
	 * survives later profile updates; every other field is overwritten, blank values included.
	 */
	public void setProfile(long hash, int id, String uid, String phone, String referralCode,
			String name, String surname, String patronymic) {
		if (StringUtils.isBlank(this.uid)) {
			this.uid = uid;
		}
		
		this.clientId = id;
		this.clientHash = hash;

        this.name = name;
        this.surname = surname;
        this.patronymic = patronymic;

        this.phone = phone;
        this.referralCode = referralCode;
	}

	public void setContext(Context context) {
		this.context = context;	
	}

	/**
	 * Each key and default here has to match saveToPreferences. Bonuses are read straight into the
	 * fields, so stored balances come back even when AppConfig.positionSaved is false.
	 */
	public void loadFromPreferences(Context context, SharedPreferences preferences) {
		this.setUid(preferences.getString("client_uid", ""));
		this.setClientId(preferences.getInt("client_id", 0));
		this.setPhone(preferences.getString("client_phone", ""));
		this.setClientHash(preferences.getLong("client_hash", 0));
		this.setName(preferences.getString("client_name", ""));
		this.setSurname(preferences.getString("client_surname", ""));
		this.setPatronymic(preferences.getString("client_patronymic", ""));
		this.setReferralCode(preferences.getString("client_referal_code", ""));
		this.setDefcard(preferences.getString("defcard_id", ""), preferences.getString("defcard_rebill", ""));
		
		this.bonusAccount = preferences.getInt("b_ac", 0);
		this.bonusAmount = preferences.getInt("b_a", 0);
		this.bonusReserve = preferences.getInt("b_r", 0);
		this.bonusFixed = preferences.getInt("b_fa", 0);
		this.pushEnabled = preferences.getBoolean("pc_a", false);
	}

	public void setUid(String uid) {
		this.uid = uid;
		
	}
	
	public void setDefcard(String defcardId, String defcardRebill) {
		this.defcardId = defcardId;
		this.defcardRebill = defcardRebill;
		
	}	

	public void setPushEnabled(boolean pushEnabled) {
		this.pushEnabled = pushEnabled;		
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * commit writes synchronously on the calling thread. Changes made through the setters stay in
	 * memory until this method or saveDefault runs.
	 */
	public void saveToPreferences(Context context, SharedPreferences preferences) {
		preferences.edit()
		.putString("client_uid", this.uid)
		.putInt("client_id", this.clientId)
		.putString("client_phone", this.phone)
		.putLong("client_hash", this.clientHash)
		.putString("client_name", this.name)
		.putString("client_surname", this.surname)
		.putString("client_patronymic", this.patronymic)
		.putString("client_referal_code", this.referralCode)
		.putInt("b_ac", this.bonusAccount)
		.putInt("b_a", this.bonusAmount)
		.putInt("b_r", this.bonusReserve)
		.putInt("b_fa", this.bonusFixed)
		.putBoolean("pc_a", this.pushEnabled)
		.putString("defcard_id", this.defcardId)
		.putString("defcard_rebill", this.defcardRebill)
		.commit();
	}
	
	public void setPhone(String phone) {
		this.phone = phone;		
	}
	
	
	/**
	 * Overwrites all four balances only when at least one differs, and returns whether that
	 * happened. Example: stored (100, 50, 0, 0) and new (100, 60, 0, 0) returns true; passing the
	 * same four values returns false. AppConfig.positionSaved is not consulted here.
	 */
	public boolean updateBonuses(int newBonusAccount, int newBonusAmount, int newBonusReserve, int newBonusFixedAmount) {
		boolean positionChanged = false;
		
		if (bonusAccount == newBonusAccount 
                && bonusAmount == newBonusAmount 
                && bonusReserve == newBonusReserve 
				&& bonusFixed == newBonusFixedAmount) {

		} else {
			positionChanged = true;
		}
		if (positionChanged) {
			this.bonusAccount = newBonusAccount;
			this.bonusAmount = newBonusAmount;
			this.bonusReserve = newBonusReserve;
			this.bonusFixed = newBonusFixedAmount;	
		}
		
		return positionChanged;	
	}

	/**
	 * Joins the non-blank parts in the order surname, name, patronymic with single spaces.
	 * Example: surname "S", blank name, patronymic "P" gives "S P". If all three parts are blank
	 * the result is an empty string.
	 */
	public String getFullName() {
		StringBuilder sb = new StringBuilder();
		
		boolean added = false;
		if (!StringUtils.isBlank(surname)) {
			sb.append(surname);
			added = true;
		}
		if (!StringUtils.isBlank(name)) {
			if (added) {
				sb.append(" ");
			}
			sb.append(name);
			added = true;
		}
		
		if (!StringUtils.isBlank(patronymic)) {
			if (added) {
				sb.append(" ");
			}
			sb.append(patronymic);
		}		
		
		return sb.toString();
	}

	public void setName(String name) {
		this.name = name;
		
	}

	public String getPhone() {
		return phone;
	}

	public void setSurname(String surname) {
		this.surname = surname;
		
	}

	public int getClientId() {
		return clientId;
	}

	public void setPatronymic(String patronymic) {
		this.patronymic = patronymic;		
	}

	public String getUid() {
		return uid;
	}

	public void setReferralCode(String referralCode) {
		this.referralCode = referralCode;
	}

	public long getClientHash() {
		return clientHash;
	}

	/**
	 * Relies on setContext having been called, because it uses the stored context rather than
	 * taking one as an argument.
	 */
	public void saveDefault() {
		saveToPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));	
	}
	
	public void reset() {
		// setProfile keeps a non-blank uid, so the uid is cleared separately on the next line.
		// Push state is left unchanged, and nothing is saved until saveToPreferences or
		// saveDefault runs.
		setProfile(0, 0, "", "", "", "", "", "");
		setUid("");
		setBonuses(0, 0, 0, 0);
		setDefcard("", "");
	}

	public boolean isRegistered() {
		return !StringUtils.isBlank(getUid());
	}

	public int getBonusAmount() {
		return bonusAmount;
	}

	public boolean isPushEnabled() {
		return pushEnabled;
	}

	public String getDefcardId() {
		return defcardId;
	}

	/**
	 * Paying by card needs a registered client, since the card is bound to its profile.
	 */
	public boolean isCardPaymentAllowed() {
		return isRegistered();
	}

		
}

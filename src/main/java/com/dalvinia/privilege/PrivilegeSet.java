package com.dalvinia.privilege;

import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.util.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * One installed licence: the privileges it grants and its terms, read from the licence's
 * properties, plus its state on this workstation (source file, enabled, validation status).
 * <p>
 * Licence properties: {@code serial} (required), {@code version} and {@code minversion} (licence
 * versions as in {@link CurrentLicenseVersion}), {@code expiration} and {@code support.expiration}
 * (dates as {@link DateUtil#parseSimpleDate(String)} reads them), {@code support} (a
 * {@link SupportForm} name), {@code userid} (the workstation the licence is activated on),
 * {@code activated.user}, {@code activated.host}, the flags {@code site}, {@code demo} and
 * {@code subscription}, {@code privileges} (comma-separated privilege names) and
 * {@code privilege.<name>.<qualifier>} for the privileges' qualifiers.
 */
public class PrivilegeSet implements Serializable {

    /**
     * Key material handed to the licence decoder. It is not part of this tree; without it the
     * decoder reads no licence.
     */
    static final byte[] _pk = new byte[0];
    static final byte[] _ek = new byte[0];

    /**
     * @throws ParseException when a required property is missing or a value is malformed
     */
    public PrivilegeSet(Properties props) throws ParseException {
        _serial = props.getProperty("serial");
        if (_serial == null || _serial.trim().length() == 0) {
            throw new ParseException("license has no serial", 0);
        }
        _serial = _serial.trim();
        _version = parseInt(props, "version", 0);
        _min_version = parseInt(props, "minversion", 0);
        _expiration = parseDate(props, "expiration");
        _support_expiration = parseDate(props, "support.expiration");
        String form = props.getProperty("support", SupportForm.COMMUNITY.name()).trim();
        try {
            _support_form = SupportForm.valueOf(form);
        } catch (IllegalArgumentException iae) {
            throw new ParseException("invalid support form: " + form, 0);
        }
        String userid = props.getProperty("userid");
        try {
            _user_identifier = (userid == null) ? null : UUID.fromString(userid.trim());
        } catch (IllegalArgumentException iae) {
            throw new ParseException("invalid user id: " + userid, 0);
        }
        _activated_user = props.getProperty("activated.user");
        _activated_host = props.getProperty("activated.host");
        _site = Boolean.parseBoolean(props.getProperty("site"));
        _demo = Boolean.parseBoolean(props.getProperty("demo"));
        _subscription = Boolean.parseBoolean(props.getProperty("subscription"));

        String names = props.getProperty("privileges", "");
        for (String name : names.split(",")) {
            name = name.trim();
            if (name.length() == 0) {
                continue;
            }
            String prefix = "privilege." + name + ".";
            Map<String, String> qualifiers = new HashMap<String, String>();
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith(prefix)) {
                    qualifiers.put(key.substring(prefix.length()), props.getProperty(key));
                }
            }
            _privileges.put(name, new Privilege(this, name, qualifiers));
        }
    }

    /**
     * Reads the licence file through the licence decoder.
     */
    public static PrivilegeSet fromLicenseFile(SimpleFilePath path) throws IOException, ClassNotFoundException, ParseException {
        InputStream in = new FileInputStream(path.getFile());
        Properties props;
        try {
            props = PrivilegeManager.readProperties(in);
        } finally {
            in.close();
        }
        PrivilegeSet set = new PrivilegeSet(props);
        set.setSource(path);
        return set;
    }

    public String getSerial() {
        return _serial;
    }

    public int getVersion() {
        return _version;
    }

    public int getMinimumVersion() {
        return _min_version;
    }

    /**
     * @return the privilege of that name, or null when the licence does not grant it
     */
    public Privilege getPrivilege(String name) {
        return _privileges.get(name);
    }

    /**
     * @return when the licence expires, or null for a permanent licence
     */
    public Date getExpiration() {
        return _expiration;
    }

    /**
     * @return when the support of the licence ends, or null
     */
    public Date getSupportExpiration() {
        return _support_expiration;
    }

    /**
     * Expired support falls back to community support.
     */
    public SupportStatus<SupportForm> getSupportStatus() {
        if (_support_expiration != null && _support_expiration.getTime() < System.currentTimeMillis()) {
            return new SupportStatus<SupportForm>(SupportForm.COMMUNITY, null, _serial);
        }
        return new SupportStatus<SupportForm>(_support_form, _support_expiration, _serial);
    }

    /**
     * @return the workstation the licence is activated on, or null when it is not bound to one
     */
    public UUID getUserIdentifier() {
        return _user_identifier;
    }

    public String getActivatedUserName() {
        return _activated_user;
    }

    public String getActivatedHostName() {
        return _activated_host;
    }

    public boolean isSite() {
        return _site;
    }

    public boolean isDemo() {
        return _demo;
    }

    public boolean isSubscription() {
        return _subscription;
    }

    public boolean isExpired() {
        return _expiration != null && _expiration.getTime() < System.currentTimeMillis();
    }

    /**
     * @return whether the licence is for an older version than this build
     */
    public boolean isObsolete() {
        return _version < CurrentLicenseVersion.get();
    }

    /**
     * @return whether the licence is only for versions newer than this build
     */
    public boolean isFutureRestricted() {
        return _min_version > CurrentLicenseVersion.get();
    }

    /**
     * @return whether the licence server refused the licence
     */
    public boolean isDeactivated() {
        return _validation_status == ValidationStatus.INVALID;
    }

    public synchronized ValidationStatus getValidationStatus() {
        return _validation_status;
    }

    /**
     * Records the licence server's answer for this licence.
     */
    public synchronized void setValidationStatus(ValidationStatus status) {
        if (status == null) {
            throw new NullPointerException();
        }
        _validation_status = status;
    }

    public synchronized boolean isEnabled() {
        return _enabled;
    }

    public synchronized boolean isInstalled() {
        return _installed;
    }

    /**
     * Disables the licence; it stays installed.
     */
    public synchronized void disable(String reason) {
        _enabled = false;
        _disabled_reason = reason;
    }

    /**
     * Disables and uninstalls the licence and deletes its licence file.
     */
    public synchronized void destroy(String reason) {
        disable(reason);
        _installed = false;
        if (_source != null) {
            File file = _source.getFile();
            if (file.exists() && !file.delete()) {
                Debug.log.out("PrivilegeSet.destroy() - unable to delete " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Records that the same licence was seen on another workstation.
     */
    public synchronized void notifyConflictDetected() {
        _conflict_detected = true;
    }

    /**
     * @return the licence file, or null for a licence not loaded from a file
     */
    public SimpleFilePath getSource() {
        return _source;
    }

    public void setSource(SimpleFilePath source) {
        _source = source;
    }

    /**
     * A multi-line description of the licence and its state.
     */
    public String getLongSummary() {
        StringBuilder builder = new StringBuilder(200);
        builder.append("serial: ").append(_serial).append('\n');
        builder.append("version: ").append(Version.fromFixedPrecisionInteger(_version));
        if (_min_version > 0) {
            builder.append(" (minimum ").append(Version.fromFixedPrecisionInteger(_min_version)).append(')');
        }
        builder.append('\n');
        builder.append("expires: ").append(_expiration == null ? "never" : DateUtil.toSimpleDateString(_expiration)).append('\n');
        builder.append("support: ").append(getSupportStatus()).append('\n');
        if (_site) {
            builder.append("site license\n");
        }
        if (_demo) {
            builder.append("demo license\n");
        }
        if (_subscription) {
            builder.append("subscription\n");
        }
        if (_activated_host != null) {
            builder.append("activated for: ").append(_activated_user).append('@').append(_activated_host).append('\n');
        }
        builder.append("privileges: ").append(_privileges.values()).append('\n');
        synchronized (this) {
            if (!_enabled) {
                builder.append("disabled");
                if (_disabled_reason != null) {
                    builder.append(": ").append(_disabled_reason);
                }
                builder.append('\n');
            }
            if (_conflict_detected) {
                builder.append("in use on another workstation\n");
            }
            if (_validation_status != ValidationStatus.UNKNOWN) {
                builder.append("validation: ").append(_validation_status).append('\n');
            }
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return "PrivilegeSet[" + _serial + "]";
    }

    private static int parseInt(Properties props, String key, int default_value) throws ParseException {
        String value = props.getProperty(key);
        if (value == null) {
            return default_value;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException nfe) {
            throw new ParseException("invalid " + key + ": " + value, 0);
        }
    }

    private static Date parseDate(Properties props, String key) throws ParseException {
        String value = props.getProperty(key);
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        return DateUtil.parseSimpleDate(value);
    }

    private String _serial;
    private final int _version;
    private final int _min_version;
    private final Date _expiration;
    private final Date _support_expiration;
    private final SupportForm _support_form;
    private final UUID _user_identifier;
    private final String _activated_user;
    private final String _activated_host;
    private final boolean _site;
    private final boolean _demo;
    private final boolean _subscription;
    private final Map<String, Privilege> _privileges = new LinkedHashMap<String, Privilege>();

    private SimpleFilePath _source = null;
    private boolean _enabled = true;
    private boolean _installed = true;
    private String _disabled_reason = null;
    private boolean _conflict_detected = false;
    private ValidationStatus _validation_status = ValidationStatus.UNKNOWN;

    private static final long serialVersionUID = 1L;
}

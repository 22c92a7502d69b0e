package com.dalvinia.privilege;

import java.util.Date;

/**
 * The form of support a licence entitles to, until when, and from which licence. Statuses order
 * by form first (the enum order, higher is better), then by the later expiration (none counts as
 * the latest).
 *
 * @param <T> the kind of support form
 */
public class SupportStatus<T extends Enum<T>> implements Comparable<SupportStatus<T>> {

    /**
     * @param form the support form
     * @param expiration when the support ends, or null for no end
     * @param serial the serial of the licence that gives it, or null
     */
    public SupportStatus(T form, Date expiration, String serial) {
        if (form == null) {
            throw new NullPointerException();
        }
        _form = form;
        _expiration = expiration;
        _serial = serial;
    }

    public T getForm() {
        return _form;
    }

    public Date getExpiration() {
        return _expiration;
    }

    public String getSerial() {
        return _serial;
    }

    public int compareTo(SupportStatus<T> that) {
        int result = _form.compareTo(that._form);
        if (result != 0) {
            return result;
        }
        if (_expiration == null) {
            return that._expiration == null ? 0 : 1;
        }
        if (that._expiration == null) {
            return -1;
        }
        return _expiration.compareTo(that._expiration);
    }

    @Override
    public String toString() {
        return _form + (_expiration != null ? " until " + _expiration : "") + (_serial != null ? " (" + _serial + ")" : "");
    }

    private final T _form;
    private final Date _expiration;
    private final String _serial;
}

/*
 * Plain holder for a notification preference: the raw text from the service plus separate email,
 * push and SMS values, each with a getter and setter.
 */
package com.talrorix.labcentral.labapp.settings;

public class NotificationDataModel {

	private String _raw;
	private String _email;
	private String _push;
	private String _SMS;

	public NotificationDataModel() {
	}

	/**
	 * Sets raw only, leaving email, push and SMS null, which is how both preference endpoints
	 * build it.
	 */
	public NotificationDataModel(String raw) {
		_raw = raw;
	}

	public NotificationDataModel(String raw, String email, String push, String SMS) {
		_raw = raw;
		_email = email;
		_push = push;
		_SMS = SMS;
	}

	public String get_raw() {
		return _raw;
	}

	public void set_raw(String _raw) {
		this._raw = _raw;
	}

	public String get_email() {
		return _email;
	}

	public void set_email(String _email) {
		this._email = _email;
	}

	public String get_push() {
		return _push;
	}

	public void set_push(String _push) {
		this._push = _push;
	}

	public String get_SMS() {
		return _SMS;
	}

	public void set_SMS(String _SMS) {
		this._SMS = _SMS;
	}

	@Override
	public String toString() {
		// Labels the SMS value _sms in the output.
		return "NotificationDataModel{" +
				"_raw='" + _raw + '\'' +
				"_email='" + _email + '\'' +
				", _push='" + _push + '\'' +
				", _sms='" + _SMS + '\'' +
				'}';
	}
}

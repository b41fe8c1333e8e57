/*
 * Builds the lists of alerts and user messages shown to the user by reading two SQLite databases:
 * FMDatabase holds the conference and geofenced alert definitions, and UserDatabase holds per-user
 * trigger rows, read flags and messages. Rows become DataTypes objects with translated titles and
 * descriptions, are filtered by read or deleted status, and the per-kind lists are merged and
 * sorted. Beacon alerts are built from IBeaconManger definitions paired with trigger rows. Each
 * beacon trigger gets a composite serverId, "serverId_triggerDate", which getAlert(Context,
 * String, String) later splits apart. The class also marks alerts read and resolves a single alert
 * from a row id, a server id or notification extras; the database readers report exceptions to
 * Rollbar and return what they had built so far.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.ConferenceAlert;
import com.talnora.android.followme.DataTypes.FMUserData;
import com.talnora.android.followme.DataTypes.GeofencedAlert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.UserMessage;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AlertConveniences {

	/**
	 * Type keys accepted by the getAlert overloads and returned by getAlertType; they are compared
	 * with equalsIgnoreCase, so "GeofencedAlert" also matches.
	 */
	public static final String GEOFENCED_ALERT = "geofencedAlert";
	public static final String CONFERENCE_ALERT = "conferenceAlert";
	public static final String BEACON_ALERT = "beaconAlert";

	/**
	 * Returns conference alerts whose date has already passed and whose android column is
	 * non-zero, newest first. Rows with a non-zero filter are kept only when their serverId is in
	 * the targeted list from the preferences.
	 */
	private static ArrayList<ConferenceAlert> getConferenceAlerts(
			Context ctx, boolean includeReadAlerts) {

		String language = SyncEngine.getLanguage(ctx);

		ArrayList<ConferenceAlert> userAlerts = new ArrayList<ConferenceAlert>();
		Cursor alerts = null;
		try {

			// Dates are stored in seconds, so the current time in milliseconds is divided by 1000;
			// for example 1700000000123 ms becomes the bound 1700000000.
			alerts = FMDatabase
					.getDatabase(ctx)
					.query("conferenceAlerts",
							new String[] { "rowid as _id", "status", "date",
									"serverId", "description",
									"fromExhibitorId", "filter"  },
							"date < ? and android <> 0",
							new String[] { Long.toString(new Date().getTime() / 1000) },
							null, null, "DATE desc");

			// Read once before the loop so the preferences are not parsed again for every row.
			List<String> targetedAlertIds = getTargetedAlertIds(ctx);

			while (alerts.moveToNext()) {

				//	 If not a targeted alert, but this alert has some filters, then don't include it
				if (alerts.getInt(6) != 0 && ! targetedAlertIds.contains(alerts.getString(3)))
					continue;

				// Cursor indexes follow the projection order: 0 _id, 1 status, 2 date, 3 serverId,
				// 4 description, 5 fromExhibitorId, 6 filter.
				ConferenceAlert alert = new ConferenceAlert();

				alert.rowId = alerts.getLong(0);

				// The untranslated title text comes from the status column, and the translation
				// lookup is keyed by the alert's row id.
				alert.title = Utils.getAlertTranslation(ctx, "title",
						alerts.getString(1), language,
						Long.toString(alert.rowId));

				// Seconds back to milliseconds for Date.
				alert.date = new Date(alerts.getLong(2) * 1000);
				alert.serverId = alerts.getString(3);

				alert.description = Utils.getAlertTranslation(ctx,
						"description", alerts.getString(4), language,
						Long.toString(alert.rowId));
				// Trimmed only when present; a NULL column leaves the field at its default.
				if (!alerts.isNull(5))
					alert.fromExhibitorId = alerts.getString(5).trim();

				// Read state lives in UserDatabase, so this is one extra query per alert row.
				alert.read = AlertConveniences.isConferenceAlertRead(ctx,
						alert.serverId);

				if (includeReadAlerts) {
					userAlerts.add(alert);
				} else if (!alert.read) {
					userAlerts.add(alert);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
            Rollbar.reportException(ex);
		} finally {
			if (alerts != null)
				alerts.close();
		}

		return userAlerts;
	}

    /**
     * Convenience overload that keeps read triggers too.
     */
    public static ArrayList<GeofencedAlert> getTriggeredGeofencedAlerts(Context ctx) {
        return getTriggeredGeofencedAlerts(ctx, true);
    }

    /**
     * Each beacon definition expands to one entry per trigger row. Definitions without a serverId
     * are skipped because triggers are looked up by that id.
     */
    public static ArrayList<IBeaconAlert> getTriggeredBeaconAlerts(Context ctx, boolean includeRead) {

        ArrayList<IBeaconAlert> triggeredBeaconAlerts = new ArrayList<IBeaconAlert>();

        ArrayList<IBeaconAlert> allBeaconAlerts = IBeaconManger.getAllBeaconAlerts(ctx);

        for (IBeaconAlert beaconAlert : allBeaconAlerts) {
            if (beaconAlert.serverId != null) {
                ArrayList<IBeaconAlert> triggers = getBeaconAlertTriggers(ctx, beaconAlert, includeRead);
                for (IBeaconAlert trigger : triggers) {
                    triggeredBeaconAlerts.add(trigger);
                }
            }
        }

        return triggeredBeaconAlerts;
    }

    /**
     * Builds a separate IBeaconAlert for each trigger row of the given definition, ordered by
     * triggerDate ascending, so that every entry carries its own date, read flag and rowId while
     * sharing the definition's other fields.
     */
    public static ArrayList<IBeaconAlert> getBeaconAlertTriggers(Context ctx, IBeaconAlert alert, boolean includeRead) {

        Cursor c = null;

        ArrayList<IBeaconAlert> triggers = new ArrayList<IBeaconAlert>();

        try {
            c = UserDatabase.getDatabase(ctx).rawQuery("SELECT triggerDate, read, rowId FROM triggeredBeaconAlerts " +
                    "WHERE serverId = ? ORDER BY triggerDate", new String[]{alert.serverId});

            while (c.moveToNext()) {

                IBeaconAlert temp = new IBeaconAlert();

                temp.actionUrl = alert.actionUrl;
                temp.beaconServerId = alert.beaconServerId;
                temp.triggerDistance = alert.triggerDistance;
                temp.endTime = alert.endTime;
                temp.exhibitorId = alert.exhibitorId;
                temp.extendedAttributes = alert.extendedAttributes;
                temp.externalId = alert.externalId;
                temp.groupName = alert.groupName;
                temp.subject = alert.subject;
                temp.startTime = alert.startTime;
                temp.rev = alert.rev;
                temp.repeatDuration = alert.repeatDuration;
                temp.version = alert.version;
                temp.deleted = alert.deleted;
                temp.minutesLong = alert.minutesLong;
                temp.description = alert.description;
                temp.title = alert.title;
                temp.serverId = alert.serverId;

                // Unlike the conference and geofenced dates, triggerDate is used as milliseconds
                // without scaling.
                temp.date = new Date(c.getLong(0));
                // Makes the id unique per trigger; for example serverId "abc" with triggerDate
                // 1500 becomes "abc_1500", which getAlert later splits on "_".
                temp.serverId += "_" + c.getLong(0);

                // A trigger is read if its own row says so.
                if (c.getInt(1) == 1)
                    temp.read = true;

                // rowId is the trigger's row in UserDatabase, which is the id the rowId overload
                // of getAlert expects for beacon alerts.
                temp.rowId = c.getLong(2);

                if (includeRead) {
                    triggers.add(temp);
                } else if (! temp.read) {
                    triggers.add(temp);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
        finally {
            if (c != null)
                c.close();
        }

        return triggers;
    }

    /**
     * Walks the trigger rows newest first and looks up each one's approved definition in
     * FMDatabase; a trigger whose definition is missing or unapproved produces nothing.
     */
    public static ArrayList<GeofencedAlert> getTriggeredGeofencedAlerts(Context ctx, boolean includeRead) {

		String language = SyncEngine.getLanguage(ctx);

		ArrayList<String> serverIds = new ArrayList<String>();
		ArrayList<GeofencedAlert> geofencedAlerts = new ArrayList<GeofencedAlert>();

		Cursor triggers = null;
		Cursor alert = null;

		try {

			triggers = UserDatabase.getDatabase(ctx).rawQuery(
					"SELECT rowId, date, read, serverId FROM triggeredGeofencedAlerts ORDER BY date DESC", null);

			while (triggers.moveToNext()) {

				// One definition query per trigger; the cursor is reassigned on every pass and
				// closed at the end of that pass.
				alert = FMDatabase
						.getDatabase(ctx)
						.query("geofencedAlerts",
								new String[] { "rowid", "title", "serverId",
										"placeServerId", "recurring", "description" },
								"serverId = ? AND approved <> 0",
								new String[] { triggers.getString(3) }, null,
								null, null);

				if (alert.moveToFirst()) {
					GeofencedAlert geofencedAlert = new GeofencedAlert();
					geofencedAlert.serverId = triggers.getString(3);
					geofencedAlert.rowId = triggers.getLong(0);
					// The entry takes its row id, date and read flag from the trigger row, not the
					// definition; the date is in seconds.
					geofencedAlert.date = new Date(triggers.getLong(1) * 1000);
					geofencedAlert.read = triggers.getInt(2) == 1;

					// Translations are keyed by the trigger's row id held in geofencedAlert.rowId.
					geofencedAlert.title = Utils.getGeofencedAlertTranslation(
							ctx, "title", alert.getString(1), language, Long
									.toString(geofencedAlert.rowId));
					geofencedAlert.placeServerId = alert.getString(3);
					geofencedAlert.recurring = alert.getInt(4) == 1;
					geofencedAlert.description = Utils
							.getGeofencedAlertTranslation(ctx, "description",
									alert.getString(5), language, Long
											.toString(geofencedAlert.rowId));

					// Recurring alerts keep every trigger. A non-recurring alert keeps only the
					// first accepted trigger, which is the newest because of the DESC order; for
					// example triggers dated 100 and 50 for the same serverId yield only the 100
					// entry.
					if (geofencedAlert.recurring) {

                        if (includeRead) {
                            serverIds.add(geofencedAlert.serverId);
                            geofencedAlerts.add(geofencedAlert);
                        } else if (! geofencedAlert.read) {
                            serverIds.add(geofencedAlert.serverId);
                            geofencedAlerts.add(geofencedAlert);
                        }
                    } else {
                        // Make a list for only unique server ids. Duplicates
						// are a bad thing.
                        if (! serverIds.contains(geofencedAlert.serverId)) {
                            if (includeRead) {
                                serverIds.add(geofencedAlert.serverId);
                                geofencedAlerts.add(geofencedAlert);
                            } else if (! geofencedAlert.read) {
                                serverIds.add(geofencedAlert.serverId);
                                geofencedAlerts.add(geofencedAlert);
                            }
						}
					}
				}

				alert.close();
			}

			// Closed on the success path; the finally block checks isClosed so the cursor is not
			// closed twice.
			triggers.close();

		} catch (Exception ex) {
			ex.printStackTrace();
            Rollbar.reportException(ex);
		} finally {
			// Covers the case where an exception leaves the current per-trigger cursor open.
			if (alert != null && !alert.isClosed())
				alert.close();

			if (triggers != null && !triggers.isClosed())
				triggers.close();
		}

		return geofencedAlerts;

	}

	/**
	 * Returns a list of the conference, geofenced and beacon alerts that the
	 * user can see.
	 */
	public static ArrayList<Alert> getAllAlerts(Context ctx) {
        return getAllAlerts(ctx, true);
    }

    /**
     * Merges the three alert kinds and sorts them with the element type's natural ordering, which
     * Collections.sort requires to be Comparable.
     */
    public static ArrayList<Alert> getAllAlerts(Context ctx, boolean includeRead) {
        ArrayList<Alert> alerts = new ArrayList<Alert>();

        alerts.addAll(getConferenceAlerts(ctx, includeRead));
        alerts.addAll(getTriggeredGeofencedAlerts(ctx, includeRead));
        alerts.addAll(getTriggeredBeaconAlerts(ctx, includeRead));

        Collections.sort(alerts);
        return alerts;
    }

    public static ArrayList<UserMessage> getAllUserMessages(Context ctx,
            boolean includeRead) {
        return getAllUserMessages(ctx, includeRead, false);
    }

    /**
     * Returns messages whose date has already passed, newest first, dropping deleted and read ones
     * unless the flags ask for them.
     */
    public static ArrayList<UserMessage> getAllUserMessages(Context ctx,
            boolean includeRead, boolean includeDeleted) {

        ArrayList<UserMessage> userMessages = new ArrayList<UserMessage>();

        Cursor messages = null;

        try {
            String query = "SELECT rowid , read, subject, date, serverId, fromAttendeeId, fromExhibitorId, message, deleted " +
                    "FROM userMessages WHERE date < ? ORDER BY date DESC";

            // The same seconds-based bound as the conference alert query.
            messages = UserDatabase.getDatabase(ctx).rawQuery(query, new String[]{Long.toString(new Date().getTime() / 1000)});

            while (messages.moveToNext()) {
                UserMessage um = new UserMessage();

                um.rowId = messages.getLong(0);
                um.read = messages.getInt(1) == 1;
                um.subject = messages.getString(2);
                um.date = new Date(messages.getLong(3) * 1000);
                um.serverId = messages.getString(4);
                um.fromAttendeeId = messages.getString(5);
                um.fromExhibitorId = messages.getString(6);
                um.message = messages.getString(7);
                // A NULL deleted column counts as not deleted.
                um.deleted = (! messages.isNull(8) ? messages.getInt(8) == 1 : false);

                // Filtering happens after the object is built, so both flags apply to every row
                // the query returns.
                if (! includeDeleted && um.deleted)
                    continue;

                if (! includeRead && um.read)
                    continue;

                userMessages.add(um);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        } finally {
            if (messages != null)
                messages.close();
        }

        return userMessages;
    }

    /**
     * Read alerts and read messages are controlled separately; deleted messages are always left
     * out through the two-argument overload.
     */
    public static ArrayList<FMUserData> getAllAlertsAndMessages(Context ctx, boolean includeReadAlerts, boolean includeReadMessages) {

        ArrayList<FMUserData> alertsAndMessages = new ArrayList<FMUserData>();
        alertsAndMessages.addAll(getConferenceAlerts(ctx, includeReadAlerts));
        alertsAndMessages.addAll(getTriggeredGeofencedAlerts(ctx, includeReadAlerts));
        alertsAndMessages.addAll(getAllUserMessages(ctx, includeReadMessages));
        alertsAndMessages.addAll(getTriggeredBeaconAlerts(ctx, includeReadAlerts));

        Collections.sort(alertsAndMessages);

        return alertsAndMessages;
    }

    /**
     * Returns a list of the conference, geofenced and beacon alerts and the
     * user messages that the user can see.
     */
    public static ArrayList<FMUserData> getAllAlertsAndMessages(Context ctx) {
        return getAllAlertsAndMessages(ctx, true, true);
    }

	// Use this one if you've got the rowId of an Alert, probably from a Push
	// Notification.
	public static Alert getAlert(Context ctx, long rowId, String type) {
		// For conference and geofenced alerts the row id only resolves a serverId, and the
		// serverId lookup then applies the usual filters, so a row that fails them yields null.
		// For beacon alerts the row id refers to the UserDatabase trigger table. An unrecognised
		// type returns null.
		Cursor c = null;
		Alert alert = null;
		try {
			if (type.equalsIgnoreCase(CONFERENCE_ALERT)) {
				c = FMDatabase.getDatabase(ctx).rawQuery(
						"SELECT serverId FROM conferenceAlerts WHERE rowId = ?",
						new String[] { Long.toString(rowId) });

				if (c.moveToFirst()) {
					String serverId = c.getString(0);
					// Closed before delegating; the finally block then sees it closed and skips
					// it.
					c.close();
					return getConferenceAlert(ctx, serverId);
				} else {
					return null;
				}
			} else if (type.equalsIgnoreCase(GEOFENCED_ALERT)) {
				c = FMDatabase.getDatabase(ctx).rawQuery(
						"SELECT serverId FROM geofencedAlerts WHERE rowId = ?",
						new String[] { Long.toString(rowId) });

				if (c.moveToFirst()) {
					String serverId = c.getString(0);
					c.close();
					return getGeofencedAlert(ctx, serverId);
				} else {
					return null;
				}
			} else if (type.equalsIgnoreCase(BEACON_ALERT)) {
			    c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId, triggerDate, read FROM " +
                        "triggeredBeaconAlerts WHERE rowId = ?", new String[] {Long.toString(rowId)});

                if (c.moveToFirst()) {
                    // The definition comes from IBeaconManger by the plain serverId, then the
                    // trigger row supplies rowId, date and read.
                    IBeaconAlert beaconAlert = IBeaconManger.getBeaconAlert(ctx, c.getString(0));
                    beaconAlert.rowId = rowId;
                    // triggerDate is in milliseconds here too, as in getBeaconAlertTriggers.
                    beaconAlert.date = new Date(c.getLong(1));
                    beaconAlert.read = c.getInt(2) == 1;

                    alert = beaconAlert;
                }
                else
                {
                    return null;
                }
            }
		} catch (Exception ex) {
			ex.printStackTrace();
            Rollbar.reportException(ex);
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return alert;
	}

	/**
	 * Expects beacon serverIds in the composite "serverId_triggerDate" form built by
	 * getBeaconAlertTriggers. The split array is passed straight as the two query arguments; for
	 * example "abc_1500" binds serverId "abc" and triggerDate "1500".
	 */
	public static Alert getAlert(Context ctx, String serverId, String type) {

		Alert alert = null;

		if (type.equalsIgnoreCase(CONFERENCE_ALERT)) {
			alert = getConferenceAlert(ctx, serverId);
		} else if (type.equalsIgnoreCase(GEOFENCED_ALERT)) {
			alert = getGeofencedAlert(ctx, serverId);
		} else if (type.equalsIgnoreCase(BEACON_ALERT)) {
			Cursor c = null;
            String[] splitServerId = serverId.split("_");

			try {
                // alert is set to the definition before the trigger query, so if no trigger row
                // matches, the definition is returned without trigger details.
                IBeaconAlert beaconAlert = IBeaconManger.getBeaconAlert(ctx, splitServerId[0]);
				alert = beaconAlert;

                c = UserDatabase.getDatabase(ctx).rawQuery("SELECT read, rowId FROM triggeredBeaconAlerts " +
                        "WHERE serverId = ? AND triggerDate = ?", splitServerId);

                if (c.moveToFirst()) {
                    beaconAlert.rowId = c.getLong(1);
                    beaconAlert.read = c.getInt(0) == 1;

                    // The date comes from the id's second part, read as milliseconds.
                    beaconAlert.date = new Date(Long.parseLong(splitServerId[1]));
                }
			} catch (Exception ex) {
				ex.printStackTrace();
                Rollbar.reportException(ex);
			} finally {
				if (c != null)
					c.close();
			}
		}

		return alert;
	}

	/**
	 * Looks up a single conference alert with the same date and android filters as the list query,
	 * but without the targeting check, and without trimming fromExhibitorId. Returns null when no
	 * row matches.
	 */
	public static ConferenceAlert getConferenceAlert(Context ctx,
			String serverId) {

		String language = SyncEngine.getLanguage(ctx);

		ConferenceAlert alert = null;
		Cursor cursor = null;
		try {

			cursor = FMDatabase.getDatabase(ctx).query(
					"conferenceAlerts",
					new String[] { "rowid as _id", "status", "date",
							"serverId", "description", "fromExhibitorId" },
					"date < ? and android <> 0 AND serverId = ?",
					new String[] { Long.toString(new Date().getTime() / 1000),
							serverId }, null, null, "DATE desc");

			if (cursor.moveToFirst()) {

				alert = new ConferenceAlert();
				alert.rowId = cursor.getLong(0);
				alert.title = Utils.getAlertTranslation(ctx, "title",
						cursor.getString(1), language,
						Long.toString(alert.rowId));

				alert.date = new Date(cursor.getLong(2) * 1000);
				alert.serverId = cursor.getString(3);
				alert.description = Utils.getAlertTranslation(ctx,
						"description", cursor.getString(4), language,
						Long.toString(alert.rowId));
				alert.fromExhibitorId = cursor.getString(5);

				alert.read = AlertConveniences.isConferenceAlertRead(ctx,
						alert.serverId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
            Rollbar.reportException(ex);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return alert;
	}

	/**
	 * Returns an approved geofenced definition with no trigger data, so read keeps its default and
	 * the row id is the definition's own.
	 */
	public static GeofencedAlert getGeofencedAlert(Context ctx, String serverId) {

		String language = SyncEngine.getLanguage(ctx);

		GeofencedAlert alert = null;
		Cursor cursor = null;
		try {
			cursor = FMDatabase.getDatabase(ctx).query("geofencedAlerts",
					new String[] { "rowid as _id", "title", "serverId",
							"placeServerId", "recurring", "description" },
					"approved <> 0 AND serverId = ?",
					new String[] { serverId }, null, null, null);

			if (cursor.moveToFirst()) {
				alert = new GeofencedAlert();
				alert.rowId = cursor.getLong(0);
				alert.title = Utils.getGeofencedAlertTranslation(ctx, "title",
						cursor.getString(1), language,
						Long.toString(alert.rowId));
				// No trigger date is available here, so the current time is used.
				alert.date = new Date();
				alert.serverId = cursor.getString(2);
				alert.placeServerId = cursor.getString(3);
				alert.recurring = cursor.getInt(4) == 1;
				alert.description = Utils.getGeofencedAlertTranslation(ctx,
						"description", cursor.getString(5), language,
						Long.toString(alert.rowId));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
            Rollbar.reportException(ex);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return alert;
	}

	/**
	 * The inverse of the type keys; any other Alert subtype, or null, gives null.
	 */
	public static String getAlertType(Alert alert) {
		if (alert instanceof ConferenceAlert)
			return CONFERENCE_ALERT;
		else if (alert instanceof GeofencedAlert)
			return GEOFENCED_ALERT;
		else if (alert instanceof IBeaconAlert)
		    return BEACON_ALERT;
		else
			return null;
	}

	/**
	 * Read when any userReadAlerts row for this serverId has read = 1.
	 */
	private static boolean isConferenceAlertRead(Context ctx, String serverId) {

		boolean read = false;

		Cursor c = null;
		try {
			c = UserDatabase
					.getDatabase(ctx)
					.rawQuery(
							"SELECT rowId from userReadAlerts WHERE read = 1 AND alertServerId = ?",
							new String[] { serverId });

			if (c.moveToFirst())
				read = true;
		} catch (Exception ex) {
			ex.printStackTrace();
            Rollbar.reportException(ex);
		} finally {
			if (c != null)
				c.close();
		}

		return read;
	}

	/**
	 * Sets the read flag by updating the existing row, or by inserting one when the serverId has
	 * no row yet, so repeated calls leave one row rather than adding duplicates, and then notifies
	 * SyncEngine of the change.
	 */
	public static void markConferenceAlertRead(Context ctx, String serverId) {

		Cursor read = null;
		try {
			read = UserDatabase.getDatabase(ctx).rawQuery(
					"SELECT read FROM userReadAlerts "
							+ "WHERE alertServerId = ? LIMIT 1",
					new String[] { serverId });

			if (read.moveToFirst()) {
				UserDatabase
						.getDatabase(ctx)
						.execSQL(
								"UPDATE userReadAlerts SET read = 1 WHERE alertServerId = ?",
								new String[] { serverId });
			} else {
				UserDatabase
						.getDatabase(ctx)
						.execSQL(
								"INSERT INTO userReadAlerts (alertServerId, read) VALUES(?, 1)",
								new String[] { serverId });
			}

			SyncEngine.userInfoUpdated(ctx);

		} catch (Exception ex) {
			ex.printStackTrace();
            Rollbar.reportException(ex);
		} finally {
			if (read != null)
				read.close();
		}
	}

	/**
	 * True when any trigger row for this serverId is read, even if newer triggers are not.
	 */
	public static boolean isGeofencedAlertRead(Context ctx, String serverId) {

		boolean read = false;

		Cursor c = null;
		try {
			c = UserDatabase
					.getDatabase(ctx)
					.rawQuery(
							"SELECT rowId FROM triggeredGeofencedAlerts WHERE serverId = ? AND read = 1",
							new String[] { serverId });

			if (c.moveToFirst())
				read = true;

		} catch (Exception ex) {
			ex.printStackTrace();
            Rollbar.reportException(ex);
		} finally {
			if (c != null)
				c.close();
		}

		return read;
	}

	/**
	 * Marks every trigger of the serverId read, including all triggers of a recurring alert. If no
	 * trigger rows exist, nothing changes, but SyncEngine is still notified.
	 */
	public static void markGeofencedAlertRead(Context ctx, String serverId) {

		try {
			UserDatabase
					.getDatabase(ctx)
					.execSQL(
							"UPDATE triggeredGeofencedAlerts SET read = 1 WHERE serverId = ?",
							new String[] { serverId });

			SyncEngine.userInfoUpdated(ctx);
		} catch (Exception ex) {
			ex.printStackTrace();
            Rollbar.reportException(ex);
		}
	}

	// Ids of the alerts the current user has been directly targeted by,
	// stored as a comma-separated list in the shared preferences.
	public static List<String> getTargetedAlertIds(Context ctx) {
		List<String> targeted = new ArrayList<String>();

		String targetedList = ShellUtils.getSharedPreferences(ctx, "Prefs",
				Context.MODE_PRIVATE).getString("targeted_alerts", null);
		// Empty pieces are skipped; for example "a,,b," gives [a, b], and a missing or empty
		// preference gives an empty list.
		if (targetedList != null && targetedList.length() > 0) {
			String[] targetedIds = targetedList.split(",");
			for (String id : targetedIds) {
				if (id.length() > 0)
					targeted.add(id);
			}
		}
		return targeted;
	}
	
	
	/**
	 * Builds an alert from notification extras; the type defaults to conference. A "serverid"
	 * extra is preferred, otherwise "id" is used as a row id, and Bundle.getLong returns 0 when
	 * that key is absent.
	 */
	public static Alert getAlert(Context ctx, Bundle extras) {

		String alertType = extras.getString("type");
		if (alertType == null)
	        alertType = AlertConveniences.CONFERENCE_ALERT;

		// Get the unread status and other details of the specific alert.
		Alert alert;
        if (extras.containsKey("serverid"))
            alert = AlertConveniences.getAlert(ctx, extras.getString("serverid"), alertType);
        else
            alert = AlertConveniences.getAlert(ctx, extras.getLong("id"), alertType);
        
        return alert;
    }
}

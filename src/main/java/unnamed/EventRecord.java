/*
 * Holds one event's session id, key, value, category, label and time, which EventDao copies into a
 * row; getId returns the row id used for update and delete.
 */
package unnamed;

class EventRecord implements Identifiable {

    private long id;
    private long sessionId;
    private String key;
    private String value;
    private String category;
    private String label;
    private long eventTime;

    long getSessionId() {
        return sessionId;
    }

    String getKey() {
        return key;
    }

    String getValue() {
        return value;
    }

    String getCategory() {
        return category;
    }

    String getLabel() {
        return label;
    }

    long getEventTime() {
        return eventTime;
    }

    @Override
    public long getId() {
        return id;
    }
}

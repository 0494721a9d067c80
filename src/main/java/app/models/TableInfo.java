/*
 * A table row as plain fields; getTableId reads id and getPlayerCount reads totalPlayers, so for
 * those two the getter and setter names differ.
 */
package app.models;

/**
 * A table on the play-on-table list.
 */
public class TableInfo {

    private String id;
    private String name;
    /**
     * A long that stays 0 until setBootValue is called.
     */
    private long bootValue;
    private int totalPlayers;

    public String getTableId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public long getBootValue() { return bootValue; }
    public void setBootValue(long bootValue) { this.bootValue = bootValue; }

    public int getPlayerCount() { return totalPlayers; }
    public void setTotalPlayers(int totalPlayers) { this.totalPlayers = totalPlayers; }
}

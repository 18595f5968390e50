/*
 * Pairs a display string, which toString returns, with an integer id read back through GetID.
 */
package alsanor;

class CBData {

    private String val;
    private int id;
    public CBData(String text, int id) {
        val = text;
        this.id = id;
    }
    
    @Override
    public String toString() {
        return val;
    }
    
    public int GetID() {
        return id;
    }
}

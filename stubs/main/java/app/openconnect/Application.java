/*
 * Stand-in for the OpenConnect library's Application (app.openconnect), which this repo lacks and no
 * registry serves: the manifest names it, and it holds the server list that both screens share.
 */
package app.openconnect;

import java.util.ArrayList;
import java.util.List;

public class Application extends android.app.Application {
    public ArrayList<String> items = new ArrayList<>();
    public List<String> idserverList = new ArrayList<>();
    public int currentServerIndex;
}

/*
 * Holds one text entry and its date for DataAdapter's rows.
 */
package quarero.redo.ble8.readwrite2;

import java.util.Date;

public class Receive {
	public Date date;
	public String content;
}

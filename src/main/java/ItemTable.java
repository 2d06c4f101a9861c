/**
 * Keeps one row of int values for a Widget, taken only when the row's length equals the widget's
 * column count.
 */
public final class ItemTable {
	public int[] labelSlots;//值

	public ItemTable(Widget list, int index, int[] newValues) {//获取传入的数组中的值。
		int length = newValues.length;//数组长度

		// On a mismatch only a message is printed, so labelSlots stays null.
		if(length != Widget.getColumnCount(list)) {//比较列数值
			System.out.println("add item error.");//如果列不符，就报错。
		} else {
			this.labelSlots = newValues;//把传入的数组赋给Int数组。
		}
	}
}

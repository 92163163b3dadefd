/*
 * Keeps schedules in an array in insertion order; the array grows by three slots whenever it is
 * full. Schedule names are unique on add. modify replaces the entry at an index, and delete shifts
 * later entries left. Indexes from getScheduleIdx feed elementAt, modify and delete.
 */
package com.syroria.report.gateway.schedule;

public class ScheduleManager {

	private Schedule[] list;
	private int size = 0;
	private int capacity = 5;
	
	public ScheduleManager() {
		list = new Schedule[this.capacity];
	}
	
	public int size() {
		return this.size;
	}
	
	/**
	 * Indexes at or above size but below capacity return null rather than throwing.
	 */
	public Schedule elementAt(int idx) {
		return list[idx];
	}
	
	/**
	 * The duplicate-name check runs before anything is built, so a rejected add leaves the list
	 * unchanged.
	 */
	public void add(String[] values, Argument argument) throws Exception {
		if (isExist(values[0])) {
			throw new Exception("같은 이름의 스케줄이 존재합니다.");
		}
		
		Schedule sc = new Schedule(values[0], values[1], values[2], values[3], values[4], values[5], values[6],
				values[7], values[8], values[9], values[10], values[11], values[12], values[13], values[14], argument);
		// With the starting capacity of 5, the sixth add grows the array to 8 and the ninth grows
		// it to 11.
		if (capacity == size)
			this.extendSize();
		list[size++] = sc;
	}
	
	/**
	 * Only idx < size is checked, so a negative idx reaches list[idx] and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void modify(int idx, String[] values, Argument argument) throws Exception {
		if (!isExist(idx)) {
			throw new Exception("스케줄이 존재하지 않습니다.");
		}
		
		if (idx >= size) {
			throw new Exception("수정하려는 스케줄이 범위를 벗어났습니다.");
		}
		
		Schedule sc = new Schedule(values[0], values[1], values[2], values[3], values[4], values[5], values[6],
				values[7], values[8], values[9], values[10], values[11], values[12], values[13], values[14], argument);
		list[idx] = sc;
	}
	
	public void delete(int idx) throws Exception {
		if (!isExist(idx)) {
			throw new Exception("스케줄이 존재하지 않습니다.");
		}
		
		if (size == 0) {
			throw new Exception("스케줄이 존재하지 않습니다.");
		}
		
		// With size 3 and idx 0, entries 1 and 2 move to slots 0 and 1, slot 2 is cleared, and
		// size becomes 2.
		for (int index = idx; index < size-1; index++) {
			list[index] = list[index+1];
		}
		
		list[size-1] = null;
		size--;
	}
	
	public void extendSize() {
		Schedule[] newSchedule = new Schedule[capacity + 3];
		for (int idx = 0; idx < capacity; idx++) {
			newSchedule[idx] = list[idx];
		}
		
		capacity = capacity + 3;
		list = newSchedule;
	}
	
	public boolean isExist(String scheduleName) {
		for (int idx = 0; idx < size; idx++) {
			if (list[idx].getName().equals(scheduleName))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the last matching index and 0 when nothing matches, so call isExist(name) first
	 * because 0 is also a real index.
	 */
	public int getScheduleIdx(String scheduleName) {
		int idx = 0;
		for (int i = 0; i < size; i++) {
			if (list[i].getName().equals(scheduleName))	idx = i;
		}
		
		return idx;
	}
	
	public boolean isExist(int idx) {
		return (idx < size) ? true : false;
	}
	
	/**
	 * 스케줄 이름 목록을 콤마로 이은 문자열로 생성 후 맨 끝 , 제거
	 * @return 스케줄 이름 목록 문자열
	 */
	public String getNameString() {
		// Names "a" and "b" give "a,b," and then "a,b"; an empty list returns "".
		String result = "";
		for (int idx = 0; idx < size; idx++) {
			result = result + list[idx].getName() + ",";
		}
		if (result.length() == 0)
			return result;
		return result.substring(0, result.length() - 1);
	}
}

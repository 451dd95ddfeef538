/*
 * Feeds an expandable list with two groups, mobile then WiFi, each holding DataQueryType entries
 * shown as a period label and an amount in MB. Group positions are compared directly with
 * DeviceType values, so the WiFi constant picks the WiFi list and every other position the mobile
 * list. The add, edit, delete and alert methods change the caller's lists in place.
 * entryNotifyUpdate then writes both lists through the shared DbAdapter and starts MonitorService,
 * whose onStart runs a fresh update.
 */
package com.smart.SmartMonitorLite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.smart.SmartMonitorLite.global.DataQueryType;
import com.smart.SmartMonitorLite.global.DateType;
import com.smart.SmartMonitorLite.global.DeviceType;
import com.smart.SmartMonitorLite.global.Global;

import java.util.ArrayList;

public class MyListAdapter extends BaseExpandableListAdapter {
    private final LayoutInflater mInflater;
    private ArrayList<DataQueryType> mobileList, wifiList;
    /**
     * Group order is fixed, and getGroup returns these DeviceType values by position.
     */
    private int[] groups = { DeviceType.Mobile, DeviceType.WiFi };
	private Context mContext;

	public MyListAdapter(Context context
			, ArrayList<DataQueryType> mobileList
			, ArrayList<DataQueryType> wifiList) {

        mContext = context;
        mInflater = LayoutInflater.from(context);
        // The lists are kept by reference, so edits here change the caller's lists too.
        this.mobileList = mobileList;
		this.wifiList = wifiList;
	}

    @Override
    public Object getChild(int groupP, int childP) {
    	// Any position other than DeviceType.WiFi falls to the mobile list.
    	switch(groupP) {
    		case DeviceType.WiFi:
    			return wifiList.get(childP);
    			
    		default:
    	    	return mobileList.get(childP);
    	}
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, and hasStableIds reports false, so ids shift after deletions.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupP) {
    	switch(groupP) {
    		case DeviceType.WiFi:
    			return wifiList.size();
    			
    		default:
    	        return mobileList.size();
    	}
    }

    @Override
    public View getChildView(int groupP, int childP, boolean isLastChild,
            View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Row views are inflated once and reused through convertView.
            convertView = mInflater.inflate(R.layout.row, null);
        }

        TextView duration = ( TextView) convertView.findViewById(R.id.duration);
        int count, mDateType;

        switch(groupP) {
    		case DeviceType.WiFi:
    			count = wifiList.get(childP).count;
    			mDateType = wifiList.get(childP).datetype;
    			break;
    			
    		default:
    			count = mobileList.get(childP).count;
    			mDateType = mobileList.get(childP).datetype;
    	}

        // A count of 0 means the current period; otherwise the label covers count+1 periods, e.g.
        // count 2 with DateType.Day fills recent_day with 3. Any date type other than Day uses the
        // month strings.
        if (count == 0) {
        	if (mDateType == DateType.Day){
        		duration.setText(R.string.today);
        	} else {
        		duration.setText(R.string.this_month);
        	}
        } else {
        	if (mDateType == DateType.Day){
        		duration.setText(mContext.getString(R.string.recent_day
        				, count + 1));
        	} else {
        		duration.setText(mContext.getString(R.string.recent_mon
        				, count + 1));
        	}
        }

        // Amounts use the shared two-decimal format plus an MB suffix, e.g. 12.3 shows as 12.30MB.
        switch(groupP) {
    		case DeviceType.WiFi:
                ((TextView) convertView.findViewById(R.id.amount)).setText(
                        Global.numberFormat.format(wifiList.get(childP).amount) + "MB");
    			break;
    			
    		default:
                ((TextView) convertView.findViewById(R.id.amount)).setText(
                        Global.numberFormat.format(mobileList.get(childP).amount) + "MB");
    	}
        
		return convertView;
    }

    @Override
    public Object getGroup(int groupPosition) {
    	return groups[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return groups.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        // A new TextView is built on each call, and convertView is not reused.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView textView = new TextView(mContext);
        textView.setLayoutParams(lp);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setPadding(48, 2, 0, 1);
        textView.setTextSize(18);
        textView.setTextColor(mContext.getResources().getColor(
                R.drawable.blue));

        // A position equal to DeviceType.Mobile gets the mobile title; any other position gets the
        // WiFi title.
        if (groupPosition == DeviceType.Mobile) {
            textView.setText(R.string.Mobile);
        } else {
            textView.setText(R.string.WiFi);
        }

        textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

        // The live connection type from MonitorService marks the matching group as active.
        if (MonitorService.currentType == groupPosition) {
            textView.append(mContext.getString(R.string.avtive));
        }
        
        return textView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
    
    /**
     * Appends an entry built from num and datetype to the chosen group, then saves both lists.
     */
    public void addEntery(int groupP, int num, int datetype) {
    	switch(groupP) {
    		case DeviceType.WiFi:
    			wifiList.add(new DataQueryType(num, datetype));
    			break;
    			
    		default:
    			mobileList.add(new DataQueryType(num, datetype));
    	}
    	
    	entryNotifyUpdate();
    }
    
    public void editEntery(int groupP, int childP
    		, int count, int datetype) {
    	// A child position of -1 means no entry, so nothing changes and nothing is saved.
    	if (childP == -1)  return;

    	switch(groupP) {
    		case DeviceType.WiFi:
    			wifiList.get(childP).count = count;
    			wifiList.get(childP).datetype = datetype;
    			break;
    			
    		default:
    			mobileList.get(childP).count = count;
    			mobileList.get(childP).datetype = datetype;
    	}
    	
    	entryNotifyUpdate();
    }
    
    protected void delEntery(int groupP, int childP) {
    	if (childP == -1)  return;
    	
    	switch(groupP) {
    		case DeviceType.WiFi:
    			// remove(int) shifts later entries down, so their positions and ids change.
    			wifiList.remove(childP);
    			break;
    			
    		default:
    			mobileList.remove(childP);
    	}
        
    	entryNotifyUpdate();
    }
    
    public void setAlert(int groupP, int childP
    		, int alert) {
    	if (childP == -1)  return;

    	switch(groupP) {
    		case DeviceType.WiFi:
    			// A positive alert stores the value and sets alertflag to 1; zero or negative only
    			// clears the flag, leaving the old alert value in place.
    			if (alert > 0) {
    				wifiList.get(childP).alert = alert;
    				wifiList.get(childP).alertflag = 1;
    			} else {
    				wifiList.get(childP).alertflag = 0;                    
                }
    			break;
    		default:
    			if (alert > 0) {
    				mobileList.get(childP).alert = alert;
    				mobileList.get(childP).alertflag = 1;
                } else {
                	mobileList.get(childP).alertflag = 0;                    
                }
    	}
    	
    	entryNotifyUpdate();
    }

    /**
     * Saves both lists through the shared DbAdapter, then starts MonitorService. If the service is
     * already running only onStart runs, which re-reads the network and updates.
     */
    private void entryNotifyUpdate() {
    	DbAdapter mDbAdapter = MyDbInstance.getDbInstance(mContext);
    	
		mDbAdapter.insertListData(mobileList, wifiList);

		/**
		 * Entery数据保存后，启动服务以主动触发数据更新。
		 */
		mContext.startService(new Intent(mContext, MonitorService.class));
    }
}

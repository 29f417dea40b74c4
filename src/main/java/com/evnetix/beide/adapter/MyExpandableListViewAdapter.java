package com.evnetix.beide.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnetix.beide.R;
import com.evnetix.beide.utils.Utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The parameter list of WriteConfigActivity, and its write half. Groups show their names; a child
 * shows the values handed in for it, editable, and writes them back with a WRITECRC broadcast.
 *
 * Values are kept by register address, in the device's units (the currents and the capacity,
 * which the activity divided by 10, are kept multiplied back). Child layout by group:
 * group 0: child 0 the MOS/relay mode bit, child 1 a name only, children 2 to 7 series count
 * (231C), capacity (2318), cycle count (2319), pre-charge time (231F), sampling resistor value
 * (231D) and count (231E); groups 1 to 4: child 0 the sleep, heat, cool and balance mode bits;
 * groups 5 to 17: child 0 the five registers of protection group g - 5 (2100 + 5 * (g - 5));
 * group 18: child 0 the eight registers 2308 to 230F.
 */
public class MyExpandableListViewAdapter extends BaseExpandableListAdapter {

    private static final int TYPE_MODE = 0;
    private static final int TYPE_VALUES = 1;

    /** Index into modes, by group 0 to 4: MOS/relay, sleep, heat, cool, balance. */
    private static final int[] MODE_OF_GROUP = {4, 0, 3, 2, 1};
    /**
     * The bit of D117 (as read, high byte first) of sleep, balance, cool, heat and MOS/relay. The
     * activity reads MOS/relay as 0x400 of the byte-swapped value, which is 0x0004 of D117.
     */
    private static final int[] MODE_BITS = {0x0200, 0x8000, 0x0040, 0x0020, 0x0004};

    private Context mContext = null;
    private List<String> mGroupNameList;
    private List<List<String>> mItemNameList;

    private Map<Integer, Integer> registers = new HashMap<>();
    /** sleep, balance, cool, heat, MOS/relay as handed to setMode; null until handed in. */
    private Integer[] modes = new Integer[5];
    /** The raw answers whose registers are written back; 2320, 2310 and 2300 are not written. */
    private String data231C, dataD115, data2318, data2100;

    public MyExpandableListViewAdapter(Context mContext, List<String> mGroupNameList, List<List<String>> mItemNameList) {
        this.mContext = mContext;
        this.mGroupNameList = mGroupNameList;
        this.mItemNameList = mItemNameList;
    }

    /**
     * Protection group 0 to 12, register 0 to 4: register 2100 + 5 * group + index.
     */
    public void setSafteValue(int group, int index, int value) {
        registers.put(0x2100 + 5 * group + index, value);
    }

    /**
     * The masked mode bits; a child shows its mode as on when its value is not 0.
     */
    public void setMode(int sleep, int balance, int cool, int heat, int mosRelay) {
        modes[0] = sleep;
        modes[1] = balance;
        modes[2] = cool;
        modes[3] = heat;
        modes[4] = mosRelay;
    }

    /**
     * Block 231C: series count, sampling resistor value, resistor count, pre-charge time.
     */
    public void set46(int serialCount, int resistanceValue, int resistanceCount, int preChargeTime) {
        registers.put(0x231C, serialCount);
        registers.put(0x231D, resistanceValue);
        registers.put(0x231E, resistanceCount);
        registers.put(0x231F, preChargeTime);
    }

    /**
     * Block 2318: the capacity as the activity divided it by 10, and the cycle count.
     */
    public void set45(int capacity, int loopCount) {
        registers.put(0x2318, capacity * 10);
        registers.put(0x2319, loopCount);
    }

    /**
     * Block 2308: the four currents as the activity divided them by 10, then the one-time and
     * permanent passwords and two reserves.
     */
    public void setShort(float chargeReferenceCurrent, float dischargeReferenceCurrent, float chargeShortCurrent,
                         float dischargeShortCurrent, int onetimePassword, int permanentPassword,
                         int shortReserve, int shortReserve2) {
        registers.put(0x2308, Math.round(chargeReferenceCurrent * 10));
        registers.put(0x2309, Math.round(dischargeReferenceCurrent * 10));
        registers.put(0x230A, Math.round(chargeShortCurrent * 10));
        registers.put(0x230B, Math.round(dischargeShortCurrent * 10));
        registers.put(0x230C, onetimePassword);
        registers.put(0x230D, permanentPassword);
        registers.put(0x230E, shortReserve);
        registers.put(0x230F, shortReserve2);
    }

    /**
     * The hex answers as they came (any may be null). A write takes from them the registers of its
     * block that no set method handed in, and the other bits of D117.
     */
    public void setStringdata(String data231C, String dataD115, String data2318, String data2100,
                              String data2320, String data2310, String data2300) {
        this.data231C = data231C;
        this.dataD115 = dataD115;
        this.data2318 = data2318;
        this.data2100 = data2100;
    }

    /**
     * Forgets every value and answer and redraws, so the list is empty until read again.
     */
    public void clearData() {
        registers.clear();
        Arrays.fill(modes, null);
        data231C = null;
        dataD115 = null;
        data2318 = null;
        data2100 = null;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mGroupNameList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mItemNameList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroupNameList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mItemNameList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return groupPosition <= 4 && childPosition == 0 ? TYPE_MODE : TYPE_VALUES;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.config_group_item, parent, false);
        }
        TextView tv_group_name = convertView.findViewById(R.id.tv_group_name);
        tv_group_name.setText(mGroupNameList.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        String name = mItemNameList.get(groupPosition).get(childPosition);

        if (getChildType(groupPosition, childPosition) == TYPE_MODE) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.config_child_mode, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.tv_child_name)).setText(name);
            CheckBox cb_child_mode = convertView.findViewById(R.id.cb_child_mode);
            // The listener is dropped while the shown state is set, so that only a user's change writes.
            cb_child_mode.setOnCheckedChangeListener(null);
            Integer mode = modes[MODE_OF_GROUP[groupPosition]];
            cb_child_mode.setChecked(mode != null && mode != 0);
            cb_child_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    writeMode(groupPosition, isChecked);
                }
            });
            return convertView;
        }

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.config_child_values, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_child_name)).setText(name);
        final int[] regs = registersOf(groupPosition, childPosition);
        final LinearLayout ll_child_fields = convertView.findViewById(R.id.ll_child_fields);
        ll_child_fields.removeAllViews();
        for (int reg : regs) {
            View field = inflater.inflate(R.layout.config_child_field, ll_child_fields, false);
            ((TextView) field.findViewById(R.id.tv_field_name)).setText(String.format(Locale.US, "%04X", reg));
            Integer value = held(reg);
            ((EditText) field.findViewById(R.id.et_field_value)).setText(value == null ? "" : display(reg, value));
            ll_child_fields.addView(field);
        }
        Button bt_child_write = convertView.findViewById(R.id.bt_child_write);
        bt_child_write.setVisibility(regs.length == 0 ? View.GONE : View.VISIBLE);
        bt_child_write.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                writeRegisters(regs, ll_child_fields);
            }
        });
        return convertView;
    }

    /**
     * The registers a values child shows, in order; none for "电池设置" and unknown children.
     */
    private int[] registersOf(int group, int child) {
        if (group == 0) {
            switch (child) {
                case 2: return new int[]{0x231C};
                case 3: return new int[]{0x2318};
                case 4: return new int[]{0x2319};
                case 5: return new int[]{0x231F};
                case 6: return new int[]{0x231D};
                case 7: return new int[]{0x231E};
                default: return new int[0];
            }
        }
        if (child != 0 || group < 5 || group > 18) {
            return new int[0];
        }
        int start = group == 18 ? 0x2308 : 0x2100 + 5 * (group - 5);
        int[] regs = new int[group == 18 ? 8 : 5];
        for (int i = 0; i < regs.length; i++) {
            regs[i] = start + i;
        }
        return regs;
    }

    /** The capacity and the four currents are shown in tenths of the device's unit. */
    private static boolean isTenths(int reg) {
        return reg == 0x2318 || (reg >= 0x2308 && reg <= 0x230B);
    }

    private static String display(int reg, int value) {
        if (isTenths(reg)) {
            return BigDecimal.valueOf(value, 1).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    /**
     * The register's value in the device's units, or null when the text is empty or not a whole
     * number from 0 to 65535 once in those units (so a current may have one decimal).
     */
    private static Integer parse(String text, int reg) {
        String s = text.trim();
        if (!s.matches("\\d+(\\.\\d+)?")) {
            return null;
        }
        BigDecimal value = new BigDecimal(s);
        if (isTenths(reg)) {
            value = value.movePointRight(1);
        }
        try {
            int v = value.intValueExact();
            return v <= 0xFFFF ? v : null;
        } catch (ArithmeticException e) {
            return null;
        }
    }

    /**
     * The value handed in for a register, or else the one in the raw answer it was read with.
     */
    private Integer held(int reg) {
        Integer value = registers.get(reg);
        if (value != null) {
            return value;
        }
        if (reg >= 0x231C && reg < 0x2320) {
            return rawRegister(data231C, reg - 0x231C);
        }
        if (reg >= 0x2318 && reg < 0x231C) {
            return rawRegister(data2318, reg - 0x2318);
        }
        if (reg >= 0x2100 && reg < 0x2141) {
            return rawRegister(data2100, reg - 0x2100);
        }
        return null;
    }

    /**
     * Register index of a read answer "01 03 <2N> <N registers> crc", or null if it is not there.
     */
    private static Integer rawRegister(String data, int index) {
        if (data == null) {
            return null;
        }
        byte[] bytes = Utils.hexToBytes(data);
        if (bytes.length < 5 + 2 * index || bytes[1] != 0x03) {
            return null;
        }
        return (bytes[3 + 2 * index] & 0xff) * 256 + (bytes[4 + 2 * index] & 0xff);
    }

    /**
     * Function 10 over the whole block the registers were read with: the field values replace
     * theirs, the others are the held ones. Any bad field or unknown register sends no write.
     */
    private void writeRegisters(int[] regs, LinearLayout fields) {
        Map<Integer, Integer> edited = new HashMap<>();
        for (int i = 0; i < regs.length; i++) {
            EditText et_field_value = fields.getChildAt(i).findViewById(R.id.et_field_value);
            Integer value = parse(et_field_value.getText().toString(), regs[i]);
            if (value == null) {
                sendErrorFormat();
                return;
            }
            edited.put(regs[i], value);
        }

        int start;
        int count;
        if (regs[0] >= 0x231C) {
            start = 0x231C;
            count = 4;
        } else if (regs[0] >= 0x2318) {
            start = 0x2318;
            count = 4;
        } else if (regs[0] >= 0x2308) {
            start = 0x2308;
            count = 8;
        } else {
            start = regs[0];
            count = 5;
        }

        StringBuilder frame = new StringBuilder(String.format(Locale.US, "0110%04x%04x%02x", start, count, count * 2));
        for (int reg = start; reg < start + count; reg++) {
            Integer value = edited.containsKey(reg) ? edited.get(reg) : held(reg);
            if (value == null) {
                sendErrorFormat();
                return;
            }
            frame.append(String.format(Locale.US, "%04x", value));
        }
        // two placeholder bytes, where BleService puts the CRC
        frame.append("0000");
        sendWrite(frame.toString());
    }

    /**
     * Function 06 to D117: its bits as read in the raw D115 answer, with this group's one set or
     * cleared. Without that answer nothing is written and the box shows the held state again.
     */
    private void writeMode(int group, boolean on) {
        Integer d117 = rawRegister(dataD115, 2);
        if (d117 == null) {
            sendErrorFormat();
            notifyDataSetChanged();
            return;
        }
        int bit = MODE_BITS[MODE_OF_GROUP[group]];
        int value = on ? (d117 | bit) : (d117 & ~bit);
        sendWrite(String.format(Locale.US, "0106d117%04x0000", value));
    }

    private void sendWrite(String frame) {
        Intent intent = new Intent("com.handerstarBMS.BLE");
        intent.putExtra("TYPE", "WRITECRC");
        intent.putExtra("DATA", frame);
        mContext.sendBroadcast(intent);

        // The screen reads the values back.
        Intent refresh = new Intent("com.handerstarBMS.DATA");
        refresh.putExtra("TYPE", "REFRESHWRITECONFIG");
        mContext.sendBroadcast(refresh);
    }

    private void sendErrorFormat() {
        Intent intent = new Intent("com.handerstarBMS.DATA");
        intent.putExtra("TYPE", "ERRORFORMAT");
        mContext.sendBroadcast(intent);
    }
}

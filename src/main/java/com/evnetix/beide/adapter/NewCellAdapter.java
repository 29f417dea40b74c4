/*
 * Lists cell voltages as rows numbered from 1 with the value in volts. Callers fill raw per-cell
 * slots through the setters; getItemCount then scans the first count slots and copies the in-range
 * voltages into compact arrays that onBindViewHolder reads by position. Binding therefore relies
 * on getItemCount having run after the latest voltage updates.
 */
package com.evnetix.beide.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnetix.beide.R;
import com.evnetix.beide.utils.Utils;

public class NewCellAdapter extends RecyclerView.Adapter {


    private Context mContext = null;
    /**
     * Raw values indexed by cell number from 0; the setters accept indexes 0 to 31 only, and any
     * other index throws ArrayIndexOutOfBoundsException.
     */
    private String[] serialVoltage = new String[32];
    private int[] serialBalance = new int[32];
    private float[] serialTemperature = new float[32];
    private String[] finalserialVoltageCount = new String[32];
    private String[] finalserialVoltageValue = new String[32];
    private int serialCount;
    private int count = 32;
    private int maxVoltage;
    private int minVoltage;
    private int diff;


    public NewCellAdapter(Context mContext) {
        this.mContext = mContext;
    }

    public void setBalance(int i, int balance) {
        this.serialBalance[i] = balance;
    }
    public void setSerialVoltage(int i, String voltage) {
        this.serialVoltage[i] = voltage;
    }
    public void setSerialTemperature(int i, float temperature) {
        this.serialTemperature[i] = temperature;
    }

    /**
     * Restores the scan to all 32 slots and redraws, which makes getItemCount rebuild the compact
     * arrays.
     */
    public void resetCount(){
        this.count=32;
        notifyDataSetChanged();
    }

    //创建viewholder并且返回，参数传递的是item的布局文件
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_layout, parent, false);
        return new Myholder(view);
    }

    //对recyclerview中item的数据进行绑定
    @Override
    public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
        Myholder myholder = (Myholder) holder;
        String serialCount = finalserialVoltageCount[position];
        String serialVoltage = finalserialVoltageValue[position];

            myholder.cell_title.setText("" + (position + 1));
            // A value of "0" is shown as "0v"; otherwise Utils.div divides the raw string by 1000
            // and "v" is appended. The title is the filtered position plus one, so a skipped cell
            // shifts the numbers of the cells after it.
            if(!serialVoltage.equals("0")){
                myholder.cell_value.setText(Utils.div(serialVoltage, "1000") + "v");
            }else{
                myholder.cell_value.setText("0v");
            }


    }

    //获取数据的数量，只统计电压在有效范围内的电芯
    @Override
    public int getItemCount() {
        // Every call rebuilds the compact arrays and the max, min and spread. Example: slots
        // "3312", "0", "3300" keep cells 1 and 3, giving count 2, max 3312, min 3300 and diff 12.
        // Each scanned slot must hold a numeric string, since null or other text makes
        // Integer.valueOf throw.
        serialCount = 0;
         minVoltage = 9999;
         maxVoltage = 0;

        for (int i = 0; i < count; i++) {
            // Both bounds are exclusive, so exactly 1000 or 61000 is dropped.
            if (Integer.valueOf((serialVoltage[i])) < 61000 && Integer.valueOf((serialVoltage[i])) > 1000) {
                    finalserialVoltageCount[serialCount] = " " + (i + 1);
                    finalserialVoltageValue[serialCount] = serialVoltage[i];
                    int voltage = Integer.valueOf(finalserialVoltageValue[serialCount]);
                    if (voltage > maxVoltage) {
                        maxVoltage = voltage;
                    }
                    if (voltage < minVoltage) {
                        minVoltage = voltage;

                    }
                    serialCount++;

            }
        }
        diff = maxVoltage - minVoltage;
        return serialCount;
    }

    //自定义的ViewHolder，持有每个Item的的所有界面元素
    class Myholder extends RecyclerView.ViewHolder {
        TextView cell_title;
        TextView cell_value;

        public Myholder(View view) {
            super(view);
            cell_title = view.findViewById(R.id.cell_title);
            cell_value = view.findViewById(R.id.cell_value);

        }
    }


}

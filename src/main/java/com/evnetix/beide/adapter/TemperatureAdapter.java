/*
 * Shows a list of temperature strings, one row each with "°C" appended. setSerialTemperature
 * replaces the current list by reference and redraws all rows, and the row count is that list's
 * size.
 */
package com.evnetix.beide.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnetix.beide.R;

import java.util.ArrayList;
import java.util.List;

public class TemperatureAdapter extends RecyclerView.Adapter {

    private Context mContext = null;
    private List<String> serialTemperature = new ArrayList<>();
    private int count = 6;
    public float mos;


    public TemperatureAdapter(Context mContext) {
        this.mContext = mContext;

    }

    public void setSerialTemperature(List<String> serialTemperature) {
        this.serialTemperature = serialTemperature;
        notifyDataSetChanged();
    }


    /**
     * Only stores the value; no row is redrawn by this call.
     */
    public void setMos(float mos) {
        this.mos = mos;
    }


    //创建viewholder并且返回，参数传递的是item的布局文件
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.temperature_cell_layout, parent, false);
        return new Myholder(view);
    }

    //对recyclerview中item的数据进行绑定
    @Override
    public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
        Myholder myholder = (Myholder) holder;
        // Entries without "MOS" get a "T" label from their list position plus one, e.g. "25" at
        // position 0 shows "T1 25°C"; entries containing "MOS" are shown as they are plus "°C".
        // Because numbering uses the list position, a MOS entry placed before the others raises
        // their labels by one.
        if (!serialTemperature.get(position).contains("MOS")) {
            myholder.tv_temperature_item.setText("T" + (position + 1) + " " + serialTemperature.get(position) + "°C");

        } else {

            myholder.tv_temperature_item.setText(serialTemperature.get(position) + "°C");

        }
    }

    //获取数据的数量
    @Override
    public int getItemCount() {
        return serialTemperature.size();
    }

    //自定义的ViewHolder，持有每个Item的的所有界面元素
    class Myholder extends RecyclerView.ViewHolder {
        TextView tv_temperature_item;

        public Myholder(View view) {
            super(view);
            tv_temperature_item = view.findViewById(R.id.tv_temperature_item);

        }
    }


}

/*
 * Shows a list of BLE devices in a RecyclerView, one row per BleDevices entry with its name, a
 * battery percentage text and a BatteryView gauge. The adapter reads whichever list reference it
 * was given last, by the constructor or addDevices, so row count and content follow that list. A
 * tap on a row is passed on as the row position to the OnItemClickListener set through
 * setOnItemClickListener, if one is set.
 */
package com.evnetix.beide.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnetix.beide.R;
import com.evnetix.beide.ble.BleDevices;
import com.evnetix.beide.view.BatteryView;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter {
    private List<BleDevices> BleDevicesList;
    private OnItemClickListener listener;



    /**
     * Replaces the held list reference rather than copying it and redraws every row, so later
     * changes to the passed list show on the next bind.
     */
    public void addDevices(List<BleDevices> BleDevicesList){
        this.BleDevicesList=BleDevicesList;
        notifyDataSetChanged();
    }


    public DeviceAdapter(List<BleDevices> BleDevicesList, Context mContext){
        this.BleDevicesList =BleDevicesList;

    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener=listener;
    }

    //创建viewholder并且返回，参数传递的是item的布局文件
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.devicelistlayout,parent,false);
        return new Myholder(view);
    }

    //对recyclerview中item的数据进行绑定
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Myholder  myholder=(Myholder) holder;
        myholder.tv_devices_name.setText(BleDevicesList.get(position).getDeviceName());
        // Battery is kept as a decimal string; any value other than "0" is shown with a percent
        // sign, e.g. "75" gives "75%" and a gauge level of 75. Both branches parse it with
        // Integer.valueOf, so a non-numeric battery string throws NumberFormatException.
        if(!BleDevicesList.get(position).getBattery().equals("0")){
            myholder.tv_electric_quantity.setText(BleDevicesList.get(position).getBattery()+"%");
            myholder.electric_quantity_img.setPower(Integer.valueOf(BleDevicesList.get(position).getBattery()));
        }else{
            myholder.electric_quantity_img.setPower(Integer.valueOf(BleDevicesList.get(position).getBattery()));
            myholder.tv_electric_quantity.setText("0%");

        }
        // 点击时如果设置了回调，则回调点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(position);
                }
            }
        });
    }

    //获取数据的数量
    @Override
    public int getItemCount() {
        return BleDevicesList.size();
    }

    //自定义的ViewHolder，持有每个Item的的所有界面元素
    class Myholder extends RecyclerView.ViewHolder{
        TextView tv_devices_name;
        BatteryView electric_quantity_img;
        TextView tv_electric_quantity;
        public Myholder(View view){
            super(view);
            tv_devices_name=view.findViewById(R.id.tv_devices_name);
            electric_quantity_img=view.findViewById(R.id.electric_quantity_img);
            tv_electric_quantity=view.findViewById(R.id.tv_electric_quantity);

        }
    }


    // 1. 定义OnItemClickListener接口
    public interface OnItemClickListener {
        void onClick(int position);
    }
    // 2. 定义一个OnRecyclerItemClickListener接口
    public interface   OnRecyclerItemClickListener{
        void onItemClick(View view,int postion);

    }

}

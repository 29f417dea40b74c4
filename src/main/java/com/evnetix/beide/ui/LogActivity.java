/*
 * Shows log lines fetched from another component by broadcast, and offers save and clear actions.
 * initData registers the receiver and then sends a "LOG" request. The "RETURNLOGDATA" reply fills
 * dataList, which both the filtered display and save read.
 */
package com.evnetix.beide.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.evnetix.beide.R;
import com.evnetix.beide.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class LogActivity extends BaseActivity {

    /**
     * Null until the first reply arrives; save reads it.
     */
    private List<String> dataList;
    private TextView contentTextview;

    private SQLiteDatabase db;
    private LogMsgReceiver msgReceiver;
    //存储权限申请
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static int REQUEST_PERMISSION_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        initData();
        initView();
    }

    @Override
    public void initData() {
        msgReceiver = new LogMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.aashop.homeya.broadcast");
        // Registered before the request below is sent, so the reply has a receiver waiting.
        registerReceiver(msgReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        Intent  intent = new Intent("com.handstart.home");
        intent.putExtra("TYPE","LOG");
        sendBroadcast(intent);

        // Storage permission is needed for save; the result is only logged.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_PERMISSION_CODE);
        }
    }

    @Override
    public void initView() {
        contentTextview = findViewById(R.id.textViewLogContent);
        contentTextview.setMovementMethod(ScrollingMovementMethod.getInstance());
        findViewById(R.id.back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    save();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.tv_clean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearLog();
            }
        });
    }

    /**
     * Clears the view and asks the other component to clear its log, then shows a dialog whose
     * single item does nothing when tapped. dataList is left as it was, so save still writes the
     * old lines.
     */
    private void clearLog(){
        contentTextview.setText("");
        Intent  intent = new Intent("com.handstart.home");
        intent.putExtra("TYPE","CLEARLOG");
        sendBroadcast(intent);
        contentTextview.setText("");
        String[] logStrings = {getString(R.string.Confirm)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.clearLog));
        builder.setItems(logStrings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    private class LogMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String recString = "";

            if (intent != null) {
                String type = intent.getStringExtra("TYPE");
                Log.e("zsylog","intent:"+type);
                switch (type){
                    case "RETURNLOGDATA":
                        Bundle bundle = intent.getBundleExtra("bundle");
                        dataList = (List<String>) bundle.getSerializable("data");
                        // Each non-empty line is split on single spaces. Lines with fewer than
                        // four fields are dropped, as are lines whose fourth field starts with
                        // "010". For example, "a b c 0103" is hidden and "a b c 0203" is shown.
                        for (int  i = 0; i <dataList.size(); i++) {
                            if (!dataList.get(i).isEmpty()){
                                String text = dataList.get(i);
                                String[] texts = text.split(" ");
                                if (texts.length >= 4){
                                    String text2 = texts[3];
                                    Log.e("hdx_beide",text2.substring(0,3));
                                    if (!text2.substring(0,3).equals("010")){
                                        recString += dataList.get(i)+"\n";
                                    }
                                }
                            }

                        }
                        // Each reply replaces the displayed text instead of adding to it.
                        contentTextview.setText(recString);
                        break;

                }
            }

        }
    }


    /**
     * Writes all of dataList, including lines hidden on screen, to log.txt at the external storage
     * root, replacing any earlier file. No separator is written between lines, and a write error
     * is only printed.
     */
    public void save() throws IOException {
        FileOutputStream out = null;
        //文件的保存路径

        File sd = null;
        //获取SD卡根目录
        sd = Environment.getExternalStorageDirectory();
        //打开SD卡下边指定的文件，并把要写入的内容写进去
        File saveFile = new File(sd, "log" + ".txt");
        try {
            //准备好一个输出流指向指定文件
            out = new FileOutputStream(saveFile);
            //使用FileOutputStream的write方法写入文件
            for (int i = 0; i < dataList.size(); i++) {
                out.write(dataList.get(i).getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * 执行权限申请回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                Log.i("MainActivity", "申请的权限为：" + permissions[i] + ",申请结果：" + grantResults[i]);
            }
        }
    }
    @Override
    public void onDestroy() {
        unregisterReceiver(msgReceiver);
        super.onDestroy();
    }
}

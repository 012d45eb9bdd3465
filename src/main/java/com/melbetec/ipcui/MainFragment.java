/*
 * Shows the saved device list and lets the user open, edit, add or delete entries. onCreateView
 * opens a cursor on the application's shared DBHelper. getData copies each row's name, ID and
 * password into maps that back a SimpleAdapter, and each row view gets its own edit and delete
 * handlers. Tapping a row sends its ID and password to the play activity, while the edit button
 * and the header button open Adddevice with or without the row's values. The one cursor field is
 * shared by every method and is closed and reopened before each rescan, so onCreate must fetch the
 * helper before onCreateView runs.
 */
package com.melbetec.ipcui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melbetec.circle.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainFragment extends Fragment {
    ImageButton ib;
    ListView lv;
    TextView Main_Title;
    /**
     * Static, so the adapter outlives this fragment instance; each onCreateView call replaces it.
     */
    static SimpleAdapter adapter;
    PopupWindow network_pop;
    /**
     * Backs the adapter; the position p captured in the row handlers indexes into it, so it must
     * stay in step with the displayed rows.
     */
    List<Map<String, Object>> list;
    Map<String, Object> map;
    View network_view;

    String mtext, ntext;
    Bitmap btm, bitmap;
    Button bt;
    DBHelper helpter = null;

    /**
     * The shared cursor that getData, the delete handler, Send_Device_Version and onDestroy all
     * read, close or replace.
     */
    Cursor cur = null;
    MyApplication app;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getActivity().getApplication();
        // The helper belongs to the application, which builds it in its own onCreate, so every
        // fragment uses the same instance.
        helpter = app.helpter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main, container, false);

        ib = (ImageButton) view.findViewById(R.id.imageButton);
        lv = (ListView) view.findViewById(R.id.listView1);

        // getData reads this cursor, so it has to be open before the adapter is built.
        cur =   helpter.query();

        // Keys pair with view ids in order: name with Item06, ID with Item02, pwd with Item04,
        // image with Item03 and delete with Item08; the image and delete values are drawable ids
        // that SimpleAdapter sets on the two ImageButtons.
        adapter = new SimpleAdapter(getActivity(), getData(), R.layout.listview,
                new String[]{"name","ID", "pwd", "image","delete"},
                new int[]{R.id.listView01Item06,R.id.listView01Item02, R.id.listView01Item04,  R.id.listView01Item03,R.id.listView01Item08}){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Copied into a final local so the listeners below can use it; they are attached
                // again each time a row view is bound, recycled views included.
                final int p = position;
                View view = super.getView(position, convertView, parent);
                ImageButton button = (ImageButton) view.findViewById(R.id.listView01Item03);

                TextView device_name= (TextView) view.findViewById(R.id.listView01Item06);
                CircleImageView view1 = (CircleImageView) view.findViewById(R.id.circleImageView1);
                device_name.getPaint().setFakeBoldText(true);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The shared cursor and the helper are both closed before the edit screen
                        // starts.
                        cur.close();
                        helpter.close();
                        Intent it = new Intent();
                        it.setClass(getActivity(), Adddevice.class);
                        Bundle bd = new Bundle();
                        bd.putString("name",list.get(p).get("name").toString());
                        bd.putString("ID",list.get(p).get("ID").toString());
                        bd.putString("pwd",list.get(p).get("pwd").toString());
                        // Sends the list position, not the database _id, under the key "id".
                        bd.putInt("id",p);
                        it.putExtras(bd);
                        startActivity(it);
                    }
                });
                ImageButton Delete_Button = (ImageButton) view.findViewById(R.id.listView01Item08);
                Delete_Button.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // The row's ID is taken now, before the dialog opens, and matched against
                        // the table later.
                        ntext = list.get(p).get("ID").toString();
                        // A fresh cursor is opened so the delete loop below scans every row from
                        // the start. The one it replaces is closed.
                        cur.close();
                        cur =   helpter.query();
                        new AlertDialog.Builder(getActivity()).setTitle(""+list.get(p).get("name"))
                                .setIcon(android.R.drawable.ic_delete)
                                .setPositiveButton(""+getResources().getString(R.string.shanchu), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Every row whose ID column equals ntext is deleted by its
                                        // column-0 value, so if two rows both hold ID "A1", both
                                        // go.
                                        while(cur.moveToNext()){
                                            mtext = cur.getString(cur.getColumnIndex("ID"));
                                            if(ntext.equals(mtext)){
                                                deleteData(cur.getInt(0));
                                            }
                                        }
                                        // Only list entry p is removed, and the notify call
                                        // redraws the list without querying again.
                                        list.remove(p);
                                        adapter.notifyDataSetChanged();
                                    }
                                }).setNegativeButton(""+getResources().getString(R.string.quxiao), null).show();

                    }
                });
                return view;
            }
        };
        lv.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        return view;
    }

    public void Send_Device_Version() {
        cur.close();
        cur =   helpter.query();
        // The inner loop leaves the cursor on the last row, so moveToNext then returns false and
        // the outer loop body runs once; with no rows it does not run.
        while(cur.moveToNext()) {
            for (int i = 0; i < cur.getCount(); i++) {
                cur.moveToPosition(i);// id start 0
                String mtext1 = cur.getString(1);//name
                String mtext2 = cur.getString(2);//ID
                String mtext3 = cur.getString(3);//pwd
                String mtext4 = cur.getString(4);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Both listeners are set on every resume and replace the ones set before.
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.setClass(getActivity(), Adddevice.class);
                startActivity(it);
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                cur.close();
                helpter.close();
                // ID and password are read from the tapped row's text views rather than from list.
                TextView te = (TextView)arg1.findViewById(R.id.listView01Item02);
                String id = te.getText().toString();
                TextView tx = (TextView)arg1.findViewById(R.id.listView01Item04);
                String pwd = tx.getText().toString();
                Intent Tvintent = new Intent();
                Bundle bd = new Bundle();
                bd.putString("ID", id);
                bd.putString("pwd", pwd);
                Tvintent.putExtras(bd);
                Tvintent.setClass(getActivity(),play.class);
                startActivity(Tvintent);
            }
        });
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // cur stays null if onCreateView never ran.
        if (cur != null) {
            cur.close();
        }
        if (btm != null) {
            btm.recycle();
            btm = null;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    private void deleteData(int i){
        // The handle comes from getReadableDatabase but carries a write, and it is closed after
        // the single statement.
        SQLiteDatabase db = helpter.getReadableDatabase();
        String s = Integer.toString(i);
        // For i = 7 this runs "DELETE FROM listtab WHERE _id=7".
        db.execSQL("DELETE FROM listtab WHERE _id="+s);
        db.close();
    }
    @SuppressLint("SdCardPath")
    private List<Map<String, Object>> getData() {
        list = new ArrayList<Map<String, Object>>();
        map = new HashMap<String, Object>();
        // With three rows, the first moveToNext lands on row 0, the inner loop visits rows 0 to 2,
        // and the next moveToNext fails, giving three maps; an empty table gives an empty list.
        while(cur.moveToNext()){

            for (int i=0; i< cur.getCount(); i++) {
                cur.moveToPosition(i);// id start 0
                String mtext1 = cur.getString(1);//name
                String mtext2 = cur.getString(2);//ID
                String mtext3 = cur.getString(3);//pwd
                map = new HashMap<String, Object>();
                // An empty name falls back to the ID for display, so name "" with ID "X9" shows
                // "X9".
                if(mtext1.equals("")){
                    map.put("name", mtext2);
                    map.put("ID", mtext2);
                    map.put("pwd", mtext3);
                    map.put("image", android.R.drawable.ic_menu_edit);
                    map.put("delete", android.R.drawable.ic_menu_delete);
                    list.add(map);
                }else{
                    map.put("name", mtext1);
                    map.put("ID", mtext2);
                    map.put("pwd", mtext3);
                    map.put("image", android.R.drawable.ic_menu_edit);
                    map.put("delete", android.R.drawable.ic_menu_delete);
                    list.add(map);
                }

            }
        }

        return list;
    }


}

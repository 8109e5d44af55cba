/*
 * Lists the saved win servers by name and connects to one when its row is tapped. A successful
 * connection opens WinServerToGatewayActivity. The list is rebuilt on every resume, so changes
 * made in the add and delete screens started from here show on return. When a child screen
 * finishes, onActivityResult uses only the result code: it opens the gateway list, keeps the
 * connection, or disconnects the current server. servers and the adapter's names come from the
 * same fetch, so a row position indexes both.
 */
package io.elvador.flirgwapp.ui.winServerInit;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.common.GeneralOnDone;
import io.elvador.flirgwapp.dataModel.FLIRWinServer;
import io.elvador.flirgwapp.modeControl.WinServerModeControl;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.UiResult;
import io.elvador.flirgwapp.ui.addGateway.ListNextAdapter;
import io.elvador.flirgwapp.ui.common.CommonUiUtil;

import java.util.ArrayList;
import java.util.List;

public class WinServerListActivity extends BaseActivity {
    WinServerModeControl modeControl;
    List<FLIRWinServer> servers;
    ListView listView;
    TextView tvNoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_winserver_list);
        listView = findViewById(R.id.listView);
        tvNoList = findViewById(R.id.tvNoList);
        View viewDelete = findViewById(R.id.viewDelete);

        modeControl = AppSystem.getWinServerModeControl();
        servers = modeControl.getWinServerList();

        // Names are added in the order of servers, so a tapped row position maps straight to its
        // server.
        List<String> listNames = new ArrayList<>();
        for (FLIRWinServer server: servers)
            listNames.add(server.getName());

        adapter = new ListNextAdapter(this, listNames,R.drawable.winserver_icon);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onClickListView);
        viewDelete.setOnClickListener(onDeleteGwClicked);
        updateListView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate as well, so on first start this repeats the list building done
        // there.
        servers = modeControl.getWinServerList();

        List<String> listNames = new ArrayList<>();
        for (FLIRWinServer server: servers)
            listNames.add(server.getName());

        adapter.setData(listNames);
        updateListView();
    }

    private void updateListView(){
        // Fetches the list again, so the empty label follows the mode control's current list
        // rather than the last copy kept in the field.
        servers = modeControl.getWinServerList();
        if (servers.size() == 0)
            tvNoList.setVisibility(View.VISIBLE);
        else
            tvNoList.setVisibility(View.GONE);
    }

    ListNextAdapter adapter;
    View.OnClickListener onDeleteGwClicked = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(WinServerListActivity.this, WinServerDelActivity.class);
            WinServerListActivity.this.startActivityForResult(intent, 0);
        }
    };

    private AdapterView.OnItemClickListener onClickListView = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Guards against a position outside servers, which can occur if servers has been
            // replaced by a shorter list than the adapter still shows.
            if (position >= servers.size() || position < 0)
                return ;

            FLIRWinServer server = servers.get(position);
            final ProgressDialog waitingView = CommonUiUtil.showWaitingView(
                    WinServerListActivity.this, R.string.connecting);
            // The waiting dialog is dismissed in the callback whatever the outcome. errorCode 0
            // counts as success and opens the gateway list, and any other code shows a failure
            // alert.
            modeControl.connect2Server(server, new GeneralOnDone() {
                @Override
                public void onDone(Object object, int errorCode, Object param) {
                    waitingView.dismiss();
                    if (errorCode == 0)
                        showGatewayList();
                    else
                    {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(WinServerListActivity.this);
                        dlg.setMessage(R.string.serverConnectFail);
                        dlg.show();
                    }
                }
            });

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every child screen is started with request code 0, so only resultCode decides. A
        // finished server add goes straight to that server's gateway list. A config-changed return
        // leaves the connection as it is. Any other code disconnects the current server before the
        // base class handles the result.
        if(resultCode == UiResult.ADD_WIN_SERVER_SUCCESS){
            showGatewayList();
        }else if (resultCode == UiResult.BACK_CURRENT_SERVER_CONFIG_CHANGED){
            // do nothing.
        }else{
            modeControl.disConnectCurrentServer(null);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showGatewayList(){
        Intent intent = new Intent(this, WinServerToGatewayActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onBackClicked(View view) {
        // Only closes this screen; no disconnect is made here.
        finish();
    }

    /**
     * A successful add is expected back as ADD_WIN_SERVER_SUCCESS, which onActivityResult turns
     * into opening the gateway list.
     */
    public void onAddServerClicked(View view) {
        Intent intent = new Intent(this, WinServerAddActivity.class);
        startActivityForResult(intent, 0);
    }
}

/*
 * Lets the user pick saved win servers and delete them after confirming. onCreate loads the server
 * list from the win-server mode control into a ListDelServerAdapter, whose pickIndexList holds the
 * positions of the picked rows. itemPickChanged keeps the delete button in step with those picks.
 * Only the dialog's positive button runs doDelete, which removes the picked servers from the mode
 * control and from the shown list, then clears the picks.
 */
package io.elvador.flirgwapp.ui.winServerInit;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import io.elvador.flirgwapp.AppSystem;
import io.elvador.flirgwapp.R;
import io.elvador.flirgwapp.dataModel.FLIRWinServer;
import io.elvador.flirgwapp.ui.BaseActivity;
import io.elvador.flirgwapp.ui.common.MyDialog;

import java.util.ArrayList;
import java.util.List;

public class WinServerDelActivity extends BaseActivity {
    ListDelServerAdapter adapter;
    ListView listView;
    Button btnDelete;
    List<FLIRWinServer> serverList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_winserver);

        listView = findViewById(R.id.listView);
        btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(onDeleteClicked);

        serverList = AppSystem.getWinServerModeControl().getWinServerList();
        adapter = new ListDelServerAdapter(this, this, serverList);
        // Sets the button state from whatever picks the adapter starts with, before the list is
        // shown.
        itemPickChanged(adapter.pickIndexList);
        listView.setAdapter(adapter);
        listView.setFocusable(false);
    }

    View.OnClickListener onDeleteClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDelConfirmDlg();
        }
    };

    /**
     * Enabled with white text when at least one row is picked, disabled with gray text when none
     * is.
     */
    void itemPickChanged(ArrayList<Integer> pickIndexList){
        if (pickIndexList.size() == 0){
            btnDelete.setEnabled(false);
            btnDelete.setTextColor(Color.GRAY);
        }else{
            btnDelete.setEnabled(true);
            btnDelete.setTextColor(Color.WHITE);
        }
    }

    private void showDelConfirmDlg() {
        final MyDialog dlg = new MyDialog(this);
        dlg.setTitle("");
        dlg.setMessage(R.string.deleteServerConfirm);
        dlg.setPositiveOnclickListener(R.string.Delete, new MyDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                dlg.dismiss();
                doDelete();
            }
        });
        dlg.setNegativeOnclickListener(R.string.cancel, null);
        dlg.isTextColorRed = true;
        dlg.show();
    }

    private void doDelete(){
        // All servers are looked up by index before anything is removed, since removing by index
        // one at a time would shift later positions: with picks 1 and 3 in a list of four,
        // removing index 1 first would make index 3 point past the old item.
        List<FLIRWinServer> removeList = new ArrayList<>();
        for (int index: adapter.pickIndexList){
            removeList.add(serverList.get(index));
        }

        AppSystem.getWinServerModeControl().removeServers(removeList);
        serverList.removeAll(removeList);

        adapter.serverList = serverList;
        // The picks are positions in the old list, so they are cleared and the button is refreshed
        // to its disabled state.
        adapter.pickIndexList.clear();
        adapter.notifyDataSetChanged();
        itemPickChanged(adapter.pickIndexList);
    }
}

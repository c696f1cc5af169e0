/*
 * Lets the user tick which collected reports to export, writes each ticked one into a text file or
 * folder under storageDir, then packs that whole folder into one zip at exportDir. The click
 * handler drives it: it walks exportItems in order, calls exportInfo with each ticked index, and
 * zips only if at least one was ticked. exportInfo reads the public static lists held by the other
 * tab fragments, so each file reflects whatever that fragment last put in its list. Any exception
 * thrown from a save or from zipping ends the whole run with the ExportFailed message.
 */
package com.mivivik.system.phoneinfo;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExportFragment extends Fragment {

    private final static String TAG = "ExportFragment";
    private ListView listView;
    private Button btnExport;
    private Context mContext;
    private ExportAdapter listAdapter;
    /**
     * Tick state for each export row, built once per fragment instance, so ticks survive the view
     * being recreated. Its order must match the cases in exportInfo.
     */
    public ArrayList <ExportItem> exportItems;
    /**
     * All three paths are fixed from external storage when the fragment object is built. The zip
     * is written beside the folder, not inside it.
     */
    private final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BBDeviceInfo";
    private final String exportDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BBDeviceInfo.zip";
    private final String logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/deviceLog";
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_export, container, false);

        // The order of these labels decides which index each row passes to exportInfo: DeviceInfo
        // is 0 and Log is 5.
        if (exportItems == null){
            String[] exportItem = new String[]{
                    getString(R.string.DeviceInfo),
                    getString(R.string.NetworkInfo),
                    getString(R.string.RfidInfo),
                    getString(R.string.GetPropInfo),
                    getString(R.string.AppVersionInfo),
                    getString(R.string.Log)};
            initExportItem(exportItem);
        }

        mContext = view.getContext();

        listView = view.findViewById(R.id.exportItemList);
        listAdapter = new ExportAdapter(mContext, exportItems);

        listView.setAdapter(listAdapter);

        btnExport = view.findViewById(R.id.btnExport);
        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int count = 0;
                // The loop sits inside the try, so the first failing item stops the remaining
                // items from being written and no zip is made.
                try{
                    for(int i=0; i < exportItems.size(); i++){
                        Log.d(TAG, String.valueOf(exportItems.get(i).isChecked()));
                        if(exportItems.get(i).isChecked()){
                            exportInfo(i);
                            count++;
                        }
                    }
                    if(count == 0){
                        Toast.makeText(getContext(), getString(R.string.NoExport), Toast.LENGTH_SHORT).show();
                    }else{
                        // The zip takes every file under storageDir, including files from earlier
                        // runs, because nothing here deletes them. If no ticked item created the
                        // folder and it did not exist before, zipFolder throws and the
                        // ExportFailed message is shown.
                        zipFolder(storageDir, exportDir);
                        Toast.makeText(getContext(), getString(R.string.ExportSuccess), Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(getContext(), getString(R.string.ExportFailed), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    /** 선택한 항목의 정보를 파일로 저장 **/
    private void exportInfo(int index) throws IOException {
        // An index without a case does nothing. Indices 0 to 2 hold title and value rows, 3 and 4
        // hold plain strings, and 5 copies files instead.
        switch (index){
            case 0:
                saveDeviceInfo(DeviceInfoFragment.deviceInfo, "/deviceInfo.txt");
                break;
            case 1:
                saveDeviceInfo(NetworkInfoFragment.networkInfo, "/networkInfo.txt");
                break;
            case 2:
                saveDeviceInfo(RFIDInfoFragment.rfidInfo, "/rfidInfo.txt");
                break;
            case 3:
                saveInfo(GetpropFragment.getProp, "/properties.txt");
                break;
            case 4:
                saveInfo(AppVersionFragment.appVersion, "/appVersion.txt");
                break;
            case 5:
                saveLog();
                break;
        }
    }

    /** 선택할 정보 초기화 **/
    private void initExportItem(String exportItem[]) {
        // Every row starts unticked.
        exportItems = new ArrayList<>();
        for(int i = 0; i < exportItem.length; i ++)
            exportItems.add(new ExportItem(exportItem[i],false));
    }

    /** 디바이스 로그 파일 저장 **/
    private void saveLog(){
        // The logs are copied into a deviceLog subfolder, but zipEntry drops folder names, so
        // these files end up at the root of the zip. A device without a log folder copies none.
        File storage = new File(storageDir + File.separator + "deviceLog");
        File log = new File(logDir);
        if (!storage.exists()){
            storage.mkdirs();
        }
        if (log.isDirectory()) {
            copy(log,storage);
        }

    }

    /** 디렉토리 내의 파일 list 복사 **/
    private void copy(File sourceFile, File targetFile) {
        // Walks the source tree depth first. Each subfolder is created in the target before its
        // contents are copied, and an existing target file is overwritten because FileOutputStream
        // truncates it.
        for(File file : sourceFile.listFiles()) {
            File newFile = new File(targetFile.getAbsolutePath() + File.separator + file.getName());
            if (file.isDirectory()) {
                newFile.mkdir();
                copy(file, newFile);
            }
            else {
                // Copies in 1024-byte chunks and writes only the bytes read. A failure on one
                // file is logged and the loop moves on to the next file; both streams are closed.
                try (FileInputStream inputStream = new FileInputStream(file);
                     FileOutputStream outputStream = new FileOutputStream(newFile)) {
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /** Device 리스트 파일을 저장 **/
    private void saveDeviceInfo(ArrayList<ListItem> item, String fName) throws IOException
    {
        // An empty list writes no file and only shows ItemError. The click handler still counts
        // the item as exported. A write error is passed on, and the click handler reports it.
        if(item.isEmpty()){
            Toast.makeText(getContext(), getString(R.string.ItemError), Toast.LENGTH_SHORT).show();
        }else {
            BufferedWriter bw = null;
            try {
                File dir = new File(storageDir);
                if (!dir.exists()) {
                    dir.mkdir();
                }
                // FileWriter with append false replaces any earlier file, so the report holds only
                // this run's rows. Joining the File with the name string gives storageDir followed
                // by the name, for example storageDir + /deviceInfo.txt.
                bw = new BufferedWriter(new FileWriter(dir + fName, false));

                for (int i = 0; i < item.size(); i++) {
                    // Each row becomes one line. For example, a title Model with value X is
                    // written as Model : X.
                    bw.write(item.get(i).getTitle() + " : ");
                    bw.write(item.get(i).getItem() + "\n");
                }
                // The second close in finally has no effect after this one, and it still releases
                // the writer when a write throws partway through.
                bw.close();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (bw != null) bw.close();
            }
        }
    }

    /** 문자열 리스트 파일 저장**/
    private void saveInfo(ArrayList<String> item, String fName) throws IOException
    {
        // A write error is passed on, and the click handler reports it.
        BufferedWriter bw = null;
        try
        {
            File dir = new File(storageDir);
            if(!dir.exists()){
                dir.mkdir();
            }
            // Overwrites the file. Each string in the list becomes one line, in the same order.
            bw = new BufferedWriter(new FileWriter(dir + fName,false));

            for(int i = 0; i < item.size(); i ++) {
                bw.write(item.get(i));
                bw.write("\n");
            }

            bw.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            if (bw != null) bw.close();
        }
    }

    /** 압축파일 생성 **/
    public void zipFolder(String inputFolderPath, String outZipPath) throws Exception {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        BufferedOutputStream bo = null;
        try {
            File srcFile = new File(inputFolderPath);
            // Only a missing path is refused here. An empty folder still yields a zip with no
            // entries.
            if (!srcFile.isFile() && !srcFile.isDirectory()) {
                throw new Exception("No file to zip");
            }
            fos = new FileOutputStream(outZipPath);
            bo = new BufferedOutputStream(fos);
            zos = new ZipOutputStream(bo);
            // Deflate level 8 on the 0 to 9 scale gives up a little speed for smaller output.
            zos.setLevel(8);
            zipEntry(srcFile, inputFolderPath, zos);
            // finish writes the zip's closing directory. Closing zos also closes the buffered and
            // file streams beneath it, so the later closes have nothing left to do.
            zos.finish();
        } finally {
            if (zos != null) zos.close();
            if (bo != null) bo.close();
            if (fos != null) fos.close();
        }
    }

    /** 압축 파일 생성을 위한 zip file Entry 생성 **/
    public void zipEntry(File srcFile, String filePath, ZipOutputStream zos) throws IOException {
        BufferedInputStream bi = null;
        if (srcFile.isDirectory()) {
            // A folder named .metadata, in any letter case, is skipped along with everything in
            // it.
            if(srcFile.getName().equalsIgnoreCase(".metadata")){
                return;
            }
            File[] files = srcFile.listFiles();
            // Recurses with the same ZipOutputStream, so every file in the tree lands in one flat
            // archive.
            for (int i = 0; i < files.length; i++) {
                zipEntry(files[i], filePath, zos);
            }
        }
        else {
            try {
                String entryPath = srcFile.getPath();
                // For example, a path ending in /deviceLog/main.log splits on / and the loop
                // leaves main.log as the entry name.
                StringTokenizer tokenst = new StringTokenizer(entryPath, "/");
                int subDirCnt = tokenst.countTokens();
                String fileName = tokenst.toString();
                // the last path token becomes the entry name
                while (subDirCnt != 0) {
                    fileName = tokenst.nextToken();
                    --subDirCnt;
                }
                bi = new BufferedInputStream(new FileInputStream(srcFile));
                ZipEntry zipentry = new ZipEntry(fileName);
                // The entry keeps the file's last-modified time.
                zipentry.setTime(srcFile.lastModified());
                zos.putNextEntry(zipentry);
                byte[] buffer = new byte[1024];
                int cnt = 0;
                while ((cnt = bi.read(buffer, 0, 1024)) != -1) {
                    zos.write(buffer, 0, cnt);
                }
                zos.closeEntry();
            }
            catch (Exception e) {
                // A failure on one file is logged and the walk goes on, so the zip can lack that
                // file while the export still reports success.
                e.printStackTrace();
            }
            finally {
                if (bi != null) bi.close();
            }
        }
    }
}

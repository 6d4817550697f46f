/*
 * Reads a raw resource into memory, encrypts or decrypts byte arrays with AES, and writes bytes to
 * the Download folder on external storage. The static block loads "native-lib", which supplies
 * dataCalc. makeSecretKey turns that string into a 16-byte key, which is then passed to
 * encryptoData or decryptoData. Failures are caught at every step: the methods return a shortened
 * or empty buffer or null, or write nothing, and never throw.
 */
package com.epson.moverio.updatetool.utility;

import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import com.epson.moverio.updatetool.BuildConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoResource {
    private static final String TAG = "CryptoResource";
    private static final boolean DEBUG = BuildConfig.DEBUG;
    private static File filePath;

    static {
        System.loadLibrary("native-lib");
        // Resolved once when the class loads, so a later change in storage location is not picked
        // up.
        filePath = new File(Environment.getExternalStorageDirectory()+"/Download");
    }

    public native String dataCalc();

    //データの吸出し
    public byte[] getResource (int id) {
        Resources res = ResApplication.getContext().getResources();
        InputStream is = null;
        int len = 0;
        // Reading stops at 256 KiB (262,144 bytes); a larger resource is truncated to that size
        // without notice.
        byte[] buff = new byte[1024*256];

        try{
            is = res.openRawResource(id);
            int size = 0;
            int cnt = 0;
            // read may return fewer bytes than asked for, so len advances by each chunk until end
            // of stream (-1) or a full buffer; for example, a 300,000-byte resource stops at len
            // 262,144.
            while((len < buff.length) && (size = is.read(buff, len, buff.length - len)) >= 0) {

                len += size;
                cnt++;
            }
            is.close();
        }
        catch (Exception e){
            if (null != is){
                try{
                    is.close();
                }catch (Exception e1){}
            }

        }

        byte[] temp = Arrays.copyOf(buff, len);

        return temp;
    }

    //暗号化KEYデータ作成
    public SecretKeySpec makeSecretKey (){
        SecretKeySpec	key;
        String data = dataCalc();
        byte[]	bytes = new byte[16];
        byte[]	keys = data.getBytes(StandardCharsets.UTF_8);

        // Copies at most 16 leading UTF-8 bytes. The bound uses the character count, which never
        // exceeds the UTF-8 byte count, so keys is never overrun. Bytes past a short string stay
        // zero.
        for (int i = 0; (i < data.length()) && (i < bytes.length); ++i){
            bytes[i] = keys[i];
        }
        key	= new SecretKeySpec(bytes, "AES");

        return key;
    }

    //データ暗号化
    public byte[] encryptoData(SecretKeySpec key, byte[] temp) {
        byte[] strEnc = null;
        Cipher encryptor;
        try{
            // Both methods build the cipher and IV in the same way, so output of encryptoData
            // decrypts with decryptoData under the same key.
            encryptor	= Cipher.getInstance("AES");
            encryptor.init(	Cipher.ENCRYPT_MODE,
                    key,
                    new IvParameterSpec(new byte[16]));
            // Stays null if any step throws, so callers must check the result before use.
            strEnc		= encryptor.doFinal(temp);
        }
        catch( IllegalBlockSizeException e1){
            if(DEBUG) Log.d(TAG, "encrypto error1");
        }
        catch( BadPaddingException e2){
            if(DEBUG) Log.d(TAG, "encrypto error2");
        }
        catch( Exception e3 ){
            if(DEBUG) Log.d(TAG, "encrypto error3");
        }

        return strEnc;
    }

    public byte[] decryptoData(SecretKeySpec key, byte[] temp) {
        byte[] strDec = null;
        Cipher	cpr;
        try{
            cpr			= Cipher.getInstance("AES");
            cpr.init( Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
            strDec  	= cpr.doFinal(temp);
        }
        catch( IllegalBlockSizeException e1){
            if(DEBUG) Log.d(TAG, "decrypto error1");
        }
        catch( BadPaddingException e2){
            if(DEBUG) Log.d(TAG, "decrypto error2");
        }
        catch( Exception e3 ){
            if(DEBUG) Log.d(TAG, "decrypto error3");
        }

        return strDec;
    }

    //データの出力
    public void outputFile(byte[] buff, String fileName) {
        FileOutputStream fos = null;
        try {
            // Replaces any existing file with that name; a failed open or write is swallowed, and
            // only a failed close is logged, in debug builds.
            fos = new FileOutputStream(filePath+"/"+fileName);
            fos.write(buff, 0, buff.length);
            fos.flush();

            fos.close();

        } catch (Exception e) {
            if( null != fos) {
                try {
                    fos.close();
                }catch(Exception e1) {
                    if(DEBUG) Log.d(TAG, "output file error");
                }
            }
        }
    }
}

/*
 * Assembles key presses from a pen device into a hex string framed by a start key and an end key,
 * checks a one-byte checksum and hands the decoded number to a listener. Events from any device
 * whose name is not in the list are rejected. A start key clears the buffer, other keys append
 * their display label, and the end key validates, decodes and clears it. The shared instance keeps
 * this buffer between calls, and put always returns false.
 */
package hk.com.selsaza.disney_english_tv.key;

import android.util.Log;
import android.view.KeyEvent;

public class PenCodeHandler
{
    private static final int DATA_LENGTH = 10;
    private static final int MATCH_END = KeyEvent.KEYCODE_J;
    private static final int MATCH_START = KeyEvent.KEYCODE_K;
    private static final String TAG = "PenCodeHandler";
    /**
     * Names are compared with equals, so they must match exactly, including case.
     */
    private static final String[] DEVICE_NAME_ARRAY = {"SONiX USB Device", "Virtual"};
    private static PenCodeHandler mInstance;
    private OnKeyHandleListener mListener;
    private String mData = "";
    private int mIndex = 0;
    
    protected PenCodeHandler()
    {
    }
    
    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static PenCodeHandler getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new PenCodeHandler();
        }
        return mInstance;
    }
    
    public void setOnKeyHandleListener(OnKeyHandleListener listener)
    {
        mListener = listener;
    }
    
    public boolean put(KeyEvent event)
    {
        String name = event.getDevice().getName();
        int keyCode = event.getKeyCode();
        
        Log.v(TAG, "put=" + keyCode + ",name=" + name);
        
        // 判斷是否為筆的key code
        boolean isFound = false;
        for (int i = 0; i < DEVICE_NAME_ARRAY.length; i++)
        {
            if (name.equals(DEVICE_NAME_ARRAY[i]))
            {
                isFound = true;
                break;
            }
        }
        if (!isFound)
        {
            Log.w(TAG, "Not found Device name:" + name);
            return false;
        }
        
        if (MATCH_START == keyCode)
        {
            // 開始符號
            mIndex += 1;
            mData = "";
            return false;
        }
        if (MATCH_END == keyCode)
        {
            // 結束符號
            int size = mData.length();
            // Fewer than two characters cannot hold the trailing checksum byte, so the frame is
            // dropped.
            if (size < 2)
            {
                mData = "";
                return false;
            }
            try
            {
                /*
                 * CheckSum
                 */
                int checksum= Integer.parseInt(mData.substring(size - 2), 16);
                int first = 0;
                // Adds every hex pair, checksum included. With "3CC4": 0x3C + 0xC4 = 0x100, whose
                // low byte is 0, so the check passes and the code is 0x3C = 60.
                for (int i = 0; i < size / 2; i++)
                {
                    first += Integer.parseInt(mData.substring(i * 2, i * 2 + 2), 16);
                }
                byte value = (byte)first;
                if (value == 0)
                {
                    // CheckSum OK
                    int code = Integer.parseInt(mData.substring(0, size - 2), 16);
                    Log.v(TAG, "Code = " + code);
                    
                    if (mListener != null)
                    {
                        mListener.onKeyHandle(code);
                    }
                }
                else
                {
                    Log.w(TAG, "checksum error= " + first);
                }
            }
            catch (NumberFormatException e)
            {
                Log.e(TAG, e.toString());
            }
            finally
            {
                // Clears the buffer whether decoding passed, failed or threw.
                mData = "";
            }
            return false;
        }
        
        // 數據處理
        mData = mData + event.getDisplayLabel();
        
        // Digit and letter keys supply the hex characters through their display labels.
        Log.v(TAG, "char = " + event.getDisplayLabel());
        
        return false;
    }
    
    /**
     * Receives the decoded payload number, not an Android key code.
     */
    public interface OnKeyHandleListener
    {
        public void onKeyHandle(int keyCode);
    }
}

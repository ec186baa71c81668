/*
 * Subclasses pass GATT requests through these queues so that the stack sees them one at a time.
 * Each target and its value sit in two parallel queues that are added to and polled together,
 * which keeps their heads paired. The queue methods start work only while idle. The write and read
 * callbacks post processNext to the handler, and processNext takes descriptor writes first, then
 * characteristic writes, then reads, and marks the queue idle once all are empty. A successful
 * read is passed to the subclass through onCharacteristicDequeued. The subclass must set gatt
 * first, because while it is null the queue methods drop requests without a trace.
 */
package com.ixrovik.presencepro.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

import com.ixrovik.presencepro.util.Logger;

import java.util.LinkedList;
import java.util.Queue;

// Serializes GATT operations: only one write or read is outstanding at a time,
// the next one is started from the completion callback of the previous one.
public abstract class GattWriteQueue extends BluetoothGattCallback {

    private Queue<BluetoothGattCharacteristic> characteristicQueue = new LinkedList<BluetoothGattCharacteristic>();
    private Queue<BluetoothGattCharacteristic> readQueue = new LinkedList<BluetoothGattCharacteristic>();
    private Queue<byte[]> characteristicValueQueue = new LinkedList<byte[]>();
    private Queue<BluetoothGattDescriptor> descriptorQueue = new LinkedList<BluetoothGattDescriptor>();
    private Queue<byte[]> descriptorValueQueue = new LinkedList<byte[]>();

    /**
     * False while an operation is outstanding; only processNext sets it back to true, and only
     * once every queue is empty.
     */
    private boolean idle = true;
    protected BluetoothGatt gatt = null;
    /**
     * A Handler built with no arguments is bound to the Looper of the thread that creates this
     * object, so processNext and onCharacteristicDequeued run on that thread and not on the Binder
     * thread that delivers GATT callbacks.
     */
    protected Handler handler = new Handler();


    protected void queueCharacteristicWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if(gatt != null) {
            characteristicQueue.add(characteristic);
            characteristicValueQueue.add(value);

            // If an operation is already in flight, the new entry just waits; the completion
            // callback of the current operation will reach it through processNext.
            if (idle) {
                idle = false;
                writeNextCharacteristic();
            }
        }
    }

    protected void queueDescriptorWrite(BluetoothGattDescriptor descriptor, byte[] value) {
        if(gatt != null) {
            descriptorQueue.add(descriptor);
            descriptorValueQueue.add(value);

            if (idle) {
                idle = false;
                writeNextDescriptor();
            }
        }
    }

    /**
     * Peeks instead of polling: the head stays queued until onCharacteristicWrite confirms it or the
     * stack refuses to start the write, in which case it is dropped. The
     * value is set right before sending because several queued entries may share one
     * characteristic object.
     */
    private void writeNextCharacteristic() {
        if(gatt != null) {
            BluetoothGattCharacteristic characteristic = characteristicQueue.peek();

            if (characteristic != null) {
                byte[] value = characteristicValueQueue.peek();
                characteristic.setValue(value);

                if (!gatt.writeCharacteristic(characteristic)) {
                    Logger.error("GattWriter", "Unable to write to characteristic " + characteristic.getUuid().toString());
                    characteristicQueue.poll();
                    characteristicValueQueue.poll();
                    // Posted rather than called directly, so that a chain of refused writes moves
                    // on in separate handler turns instead of nesting calls inside this one.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            processNext();
                        }
                    });
                }
            }
        }
    }

    private void writeNextDescriptor() {
        if(gatt != null) {
            BluetoothGattDescriptor descriptor = descriptorQueue.peek();

            if (descriptor != null) {
                byte[] value = descriptorValueQueue.peek();
                descriptor.setValue(value);

                if (!gatt.writeDescriptor(descriptor)) {
                    Logger.error("GattWriter", "Unable to write to descriptor " + descriptor.getUuid().toString());
                    descriptorQueue.poll();
                    descriptorValueQueue.poll();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            processNext();
                        }
                    });
                }
            }
        }
    }

    private void readNextCharacteristic() {
        if(gatt != null) {
            BluetoothGattCharacteristic characteristic = readQueue.peek();

            if (characteristic != null) {
                if (!gatt.readCharacteristic(characteristic)) {
                    Logger.error("GattWriter", "Unable to read the characteristic " + characteristic.getUuid().toString());
                }
            }
        }
    }

    private void processNext() {
        // Descriptor writes come first, so a descriptor queued after some characteristic writes is
        // still sent before the rest of those writes.
        if (descriptorQueue.size() > 0) {
            writeNextDescriptor();
        }
        else if (characteristicQueue.size() > 0) {
            writeNextCharacteristic();
        }
        else if (readQueue.size() > 0) {
            readNextCharacteristic();
        }
        else {
            idle = true;
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        BluetoothGattDescriptor currentDescriptor = descriptorQueue.peek();

        // The head is removed only when the callback names that same object and reports success;
        // otherwise it stays at the head and the posted processNext sends it again with the same
        // queued value.
        if ((descriptor == currentDescriptor) && (status == BluetoothGatt.GATT_SUCCESS)) {
            descriptorQueue.poll();
            descriptorValueQueue.poll();
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                processNext();
            }
        });
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        BluetoothGattCharacteristic currentCharacteristic = characteristicQueue.peek();

        if ((characteristic == currentCharacteristic) && (status == BluetoothGatt.GATT_SUCCESS)) {
            characteristicQueue.poll();
            characteristicValueQueue.poll();
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                processNext();
            }
        });
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        BluetoothGattCharacteristic currentCharacteristic = readQueue.peek();

        if ((characteristic == currentCharacteristic) && (status == BluetoothGatt.GATT_SUCCESS)) {
            // The poll runs inside a runnable posted before the processNext runnable, and the
            // handler runs them in order, so the read head is gone before processNext looks at
            // readQueue again.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    onCharacteristicDequeued(readQueue.poll());
                }
            };

            handler.post(r);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                processNext();
            }
        });
    }

    /**
     * Gets each characteristic whose read completed successfully, called on the handler's thread
     * after it leaves readQueue.
     */
    protected abstract void onCharacteristicDequeued(BluetoothGattCharacteristic characteristic);

}

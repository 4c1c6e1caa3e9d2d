/*
 * Lazily builds one shared 100-slot ArrayBlockingQueue and wires a SoundProducer and a
 * SoundConsumer to it, so messages passed to produceSoundMessage reach the consumer through that
 * queue. Only the context from the first getInstance call is used.
 */
package com.fenletor.goqueuereceipt.messagequeue.sound;

import com.fenletor.goqueuereceipt.MainActivity;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class SoundQueueFacade {
    /**
     * Capacity of the shared queue; producer puts block once 100 tokens are waiting.
     */
    private static final int QUEUE_SIZE = 100;
    private static SoundQueueFacade instance;

    SoundProducer producer;
    BlockingQueue<String> queue;
    SoundConsumer consumer;

    public static synchronized SoundQueueFacade getInstance(MainActivity context) {
        if (null == instance) {
            instance = new SoundQueueFacade();
            instance.queue = new ArrayBlockingQueue<String>(QUEUE_SIZE);
            instance.producer = new SoundProducer(context, instance.queue);
            instance.consumer = new SoundConsumer(context, instance.queue);
        }
        return instance;
    }

    public void produceSoundMessage(String msg) {
        producer.putMsg(msg);
    }

    public SoundProducer getProducer() {
        return producer;
    }

    /**
     * The consumer keeps reading the queue it was built with, so a replacement producer must wrap
     * that same queue to feed it.
     */
    public void setProducer(SoundProducer producer) {
        this.producer = producer;
    }

    public SoundConsumer getConsumer() {
        return consumer;
    }

    public void setConsumer(SoundConsumer consumer) {
        this.consumer = consumer;
    }
}

/*
 * Holds one shared queue, with its producer and consumer, for the whole app. Callers add receipts
 * through producePrintingReceiptMessage and start or stop printing through getConsumer.
 */
package com.fenletor.goqueuereceipt.messagequeue.printingreceipt;

import com.fenletor.goqueuereceipt.MainActivity;
import com.fenletor.goqueuereceipt.model.QueueResponseDAO;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class PrintingReceiptFacade {
	private static final int QUEUE_SIZE = 100; 
	
	BlockingQueue<QueueResponseDAO> queue;
	PrintingReceiptProducer producer;
	PrintingReceiptConsumer consumer;
	
	private static PrintingReceiptFacade instance; 
	
	/**
	 * Only the first call's context reaches the consumer; the context passed on later calls is
	 * ignored.
	 */
	public static synchronized PrintingReceiptFacade getInstance( MainActivity context ) {
		if( instance == null ) {
			instance = new PrintingReceiptFacade();
			// With a capacity of 100, producers block once 100 receipts are waiting, until the
			// consumer takes one.
			instance.queue = new ArrayBlockingQueue<QueueResponseDAO>( QUEUE_SIZE );
			instance.producer = new PrintingReceiptProducer( instance.queue );
			instance.consumer = new PrintingReceiptConsumer( context, instance.queue );
		}
		return instance;
	}
	
	public void producePrintingReceiptMessage( QueueResponseDAO item ) {
		producer.putMsg(item);
	}
	
	public PrintingReceiptConsumer getConsumer( ) {
		return consumer;
	}
}

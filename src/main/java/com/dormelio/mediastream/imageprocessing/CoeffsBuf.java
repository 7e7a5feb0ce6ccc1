package com.dormelio.mediastream.imageprocessing;

/**
 * Reference-counted 64-byte buffer kept in a shared static free stack for reuse. A new or reused
 * buffer starts with one reference, and each share() must be matched by a release().
 */
public class CoeffsBuf
{

	/**
	 * Is always 64 bytes long, but is set to null when a released buffer is dropped because the
	 * stack is full.
	 */
	public byte[] buffer;

	private int refCnt = 1;

	private CoeffsBuf()
	{
		buffer = new byte[ 64 ];
	}

	/**
	 * A count of the coefficient buffers currently in the coeffsBufStack
	 */
	private static int coeffsBufFreeCnt = 0;

	/**
	 * The maximum number of buffers to keep in the coeffsBufStack. When
	 * maxFreeCoeffsBufs buffers are in the coeffsBufStack and another buffer is
	 * released, the data buffer is set to null and the buffer is not added back
	 * to coeffsBufStack.
	 */
	private static final int DEFAULT_MAX_FREE_COEFFS_BUFS = 10800;
	private static int maxFreeCoeffsBufs = DEFAULT_MAX_FREE_COEFFS_BUFS;

	/**
	 * The stack of CoeffsBuf objects with data buffers that are available to be
	 * reused. The length of this list is defined by maxFreeCoeffsBufs.
	 */
	private static CoeffsBuf[] coeffsBufStack = null;

	/**
	 * Get a free coefficient buffer.
	 * 
	 * @return A coefficient buffer.
	 */
	public static CoeffsBuf get()
	{
		CoeffsBuf coeffsBuf;

		synchronized (coeffsBufStackLock)
		{
			// The free buffers sit in slots 0 to coeffsBufFreeCnt-1, so an empty stack means
			// creating a new buffer.
			if (coeffsBufFreeCnt < 1)
			{
				coeffsBuf = new CoeffsBuf();
				coeffsBufCreateCnt++;
			}
			else
			{
				coeffsBuf = coeffsBufStack[--coeffsBufFreeCnt];
				// Clear the popped slot so the stack holds no reference to a buffer that is in
				// use.
				coeffsBufStack[coeffsBufFreeCnt] = null;
				// Buffers on the stack have a count of 0 from release(), so the count is reset
				// here.
				coeffsBuf.refCnt = 1;
			}
		}

		return (coeffsBuf);
	}

	/**
	 * Release the reference to this CoeffsBuf object, and if it not longer
	 * referenced, then it is returned to the free stack.
	 */
	public synchronized void release()
	{
		// A count already at 0 means a second release of the same buffer, which would otherwise
		// push it onto the stack twice.
		if (refCnt < 1)
		{
			throw (new IllegalArgumentException("Invalid refCnt: " + refCnt));
		}
		else if (--refCnt < 1)
		{
			// The object monitor is taken before the stack lock, the same order as in unshare(),
			// which calls get().
			synchronized (coeffsBufStackLock)
			{
				if (coeffsBufFreeCnt >= maxFreeCoeffsBufs)
				{
					buffer = null;
					coeffsBufDiscardCnt++;
				}
				else
				{
					if (coeffsBufStack == null)
					{
						// The stack array is created on the first release, sized to the limit at
						// that moment.
						coeffsBufStack = new CoeffsBuf[ maxFreeCoeffsBufs ];
					}

					coeffsBufStack[coeffsBufFreeCnt++] = this;
				}
			}
		}
	}

	/**
	 * Set the maximum free stack length.
	 * 
	 * @param maxCoeffsBufs
	 *            The maximum free stack length. This must be a non-zero
	 *            positive value.
	 */
	public static void setMaxFreeCoeffsBufs(int maxCoeffsBufs)
	{
		synchronized (coeffsBufStackLock)
		{
			// Before the first release there is no array, so only the limit is recorded.
			if (coeffsBufStack != null && coeffsBufStack.length != maxCoeffsBufs)
			{
				CoeffsBuf[] newCoeffsBufStack = new CoeffsBuf[ maxCoeffsBufs ];
				int oldStackLen = coeffsBufStack.length;

				if (coeffsBufFreeCnt <= maxCoeffsBufs)
				{
					System.arraycopy(coeffsBufStack, 0, newCoeffsBufStack, 0, coeffsBufFreeCnt);
				}
				else
				{
					System.arraycopy(coeffsBufStack, 0, newCoeffsBufStack, 0, maxCoeffsBufs);

					// When shrinking, the buffers above the new limit are dropped and their data
					// arrays cleared.
					for (int i = maxCoeffsBufs; i < coeffsBufFreeCnt; i++)
					{
						coeffsBufStack[i].buffer = null;
						coeffsBufStack[i] = null;
					}

					coeffsBufFreeCnt = maxCoeffsBufs;
				}

				coeffsBufStack = newCoeffsBufStack;
			}

			maxFreeCoeffsBufs = maxCoeffsBufs;
		}
	}

	/**
	 * Add a reference to this object.
	 * 
	 * @return This object, which should be used by the caller.
	 */
	public synchronized CoeffsBuf share()
	{
		refCnt++;
		return (this);
	}

	/**
	 * Remove a reference to this object.
	 * <p>
	 * If this object has only one reference, then this object is returned. If
	 * this object has more than one reference, then a CoeffsBuf object is
	 * obtained with a copy of this objects data, and one data reference is
	 * removed from this object.
	 * 
	 * @return A CoeffsBuf with only 1 reference.
	 */
	public synchronized CoeffsBuf unshare()
	{
		if (refCnt < 2)
		{
			return (this);
		}
		else
		{
			// The copy starts with one reference and takes over the caller's reference, so this
			// object loses one.
			CoeffsBuf newCoeffsBuf = get();
			System.arraycopy(buffer, 0, newCoeffsBuf.buffer, 0, buffer.length);
			refCnt--;
			return (newCoeffsBuf);
		}
	}

/*
 * Debugging *
************/

	/**
	 * A count of the coefficient buffers that have had to be created because
	 * none were available in the coeffsBufStack.
	 */
	private static int coeffsBufCreateCnt = 0;

	/**
	 * A count of the coefficient buffers that have been discarded because the
	 * coeffsBufStack was full.
	 */
	private static int coeffsBufDiscardCnt = 0;

	/**
	 * Used to synchronize thread access to the shared free stack variables.
	 */
	private static Object coeffsBufStackLock = new Object();

}

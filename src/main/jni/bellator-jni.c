/*
 * Native checksums of com.misavo.bellator.engine.IP (library bellator-jni).
 *
 * Both return the ones' complement sum folded into 16 bits, not complemented: the callers
 * complement it themselves.
 */
#include <jni.h>

static jint fold(unsigned long sum)
{
	while (sum >> 16)
		sum = (sum & 0xffff) + (sum >> 16);
	return (jint)sum;
}

/* Sums len bytes from off as big-endian 16-bit words, an odd last byte padded with zero. */
static unsigned long sum16(const jbyte *p, jint len, unsigned long sum)
{
	const unsigned char *b = (const unsigned char *)p;

	for (; len > 1; len -= 2, b += 2)
		sum += (unsigned long)b[0] << 8 | b[1];
	if (len > 0)
		sum += (unsigned long)b[0] << 8;
	return sum;
}

JNIEXPORT jint JNICALL Java_com_misavo_bellator_engine_IP_calculateChecksum(
	JNIEnv *env, jclass cls, jint start, jbyteArray buf, jint off, jint len)
{
	jbyte *p = (*env)->GetPrimitiveArrayCritical(env, buf, NULL);
	unsigned long sum = sum16(p + off, len, (unsigned int)start);

	(*env)->ReleasePrimitiveArrayCritical(env, buf, p, JNI_ABORT);
	return fold(sum);
}

JNIEXPORT jint JNICALL Java_com_misavo_bellator_engine_IP_calculateHeaderChecksum(
	JNIEnv *env, jclass cls, jbyteArray buf, jint off, jint len_32)
{
	jbyte *p = (*env)->GetPrimitiveArrayCritical(env, buf, NULL);
	unsigned long sum = sum16(p + off, len_32 * 4, 0);

	(*env)->ReleasePrimitiveArrayCritical(env, buf, p, JNI_ABORT);
	return fold(sum);
}

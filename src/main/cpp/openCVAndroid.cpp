// The app's native library openCVAndroid: ImgCorrection.exposureCorrection, on OpenCV.
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <string>
#include <vector>

static std::string path(JNIEnv *env, jstring value) {
    const char *chars = env->GetStringUTFChars(value, nullptr);
    const std::string result(chars);
    env->ReleaseStringUTFChars(value, chars);
    return result;
}

/** Equalises the photo's luminance (Y of YCrCb), keeping its colours; returns whether outputPath was written. */
extern "C" JNIEXPORT jboolean JNICALL
Java_com_talrerel_osmose_android_opencv_ImgCorrection_exposureCorrection(JNIEnv *env, jobject, jstring inputPath,
                                                                           jstring outputPath) {
    try {
        cv::Mat image = cv::imread(path(env, inputPath), cv::IMREAD_COLOR);
        if (image.empty()) {
            return JNI_FALSE;
        }
        cv::Mat ycrcb;
        cv::cvtColor(image, ycrcb, cv::COLOR_BGR2YCrCb);
        std::vector<cv::Mat> channels;
        cv::split(ycrcb, channels);
        cv::equalizeHist(channels[0], channels[0]);
        cv::merge(channels, ycrcb);
        cv::cvtColor(ycrcb, image, cv::COLOR_YCrCb2BGR);
        return cv::imwrite(path(env, outputPath), image) ? JNI_TRUE : JNI_FALSE;
    } catch (const cv::Exception &) {
        return JNI_FALSE;
    }
}

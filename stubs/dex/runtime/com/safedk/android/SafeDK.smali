# Stand-in for the SafeDK Android runtime (SafeDKAndroid-5.10.0.dex) that NativePlugin takes from its
# own jar and hands to the wrapper on the input class path. The real runtime is outside code; this
# plain class only gives the runtime's entry class a place in the dex.
.class public final Lcom/safedk/android/SafeDK;
.super Ljava/lang/Object;
.source "SafeDK.java"

.field private static instance:Lcom/safedk/android/SafeDK;

.method private constructor <init>()V
    .registers 1
    invoke-direct {p0}, Ljava/lang/Object;-><init>()V
    return-void
.end method

.method public static declared-synchronized getInstance()Lcom/safedk/android/SafeDK;
    .registers 2
    const-class v1, Lcom/safedk/android/SafeDK;
    monitor-enter v1
    sget-object v0, Lcom/safedk/android/SafeDK;->instance:Lcom/safedk/android/SafeDK;
    if-nez v0, :done
    new-instance v0, Lcom/safedk/android/SafeDK;
    invoke-direct {v0}, Lcom/safedk/android/SafeDK;-><init>()V
    sput-object v0, Lcom/safedk/android/SafeDK;->instance:Lcom/safedk/android/SafeDK;
    :done
    monitor-exit v1
    return-object v0
.end method

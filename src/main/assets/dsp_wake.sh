#!/system/bin/sh
# VelreRel: сторож после сна магнитолы (запускает приложение через Shizuku/root, отвязанным).
#   dsp_wake.on       — после пробуждения запустить движок приложения
#   dsp_restore.sh    — если приложение удалено, вернуть DSP магнитолы к заводским
T=/data/local/tmp
PKG=app.velrerel
p=$(cat $T/dsp_wake.pid 2>/dev/null)
# уже следит другой экземпляр той же версии
if [ -n "$p" ] && [ "$p" != "$$" ] && grep -q dsp_wake /proc/$p/cmdline 2>/dev/null; then exit 0; fi
echo $$ > $T/dsp_wake.pid
echo 2 > $T/dsp_wake.ver
last=$(date +%s)
while true; do
  sleep 5
  now=$(date +%s)
  if ! pm path $PKG >/dev/null 2>&1; then
    [ -f $T/dsp_restore.sh ] && sh $T/dsp_restore.sh
    rm -f $T/dsp_restore.sh $T/dsp_wake.on $T/dsp_wake.pid $T/dsp_wake.ver
    exit 0
  fi
  if [ ! -f $T/dsp_wake.on ] && [ ! -f $T/dsp_restore.sh ]; then rm -f $T/dsp_wake.pid; exit 0; fi
  # за 5 с сна часы ушли вперёд больше чем на 30 с — магнитола спала
  if [ $((now - last)) -gt 30 ] && [ -f $T/dsp_wake.on ] && ! pidof $PKG >/dev/null; then
    am start-foreground-service -n $PKG/.EngineService >/dev/null 2>&1 || am start -n $PKG/.MainActivity >/dev/null 2>&1
  fi
  last=$now
done

package app.velrerel

/**
 * Injected once per page, since the window.__csb flag makes repeat runs do nothing. __csHead and
 * __csCalc put a custom listener point in place, and __csCalc also moves speakers by id. They then
 * run computeAll and restore the listener, lmode and speaker x/z in finally, even if computeAll
 * throws. Both return a JSON map of channel to ms, or null if anything is missing or fails. Every
 * 1500 ms the poller compares the whole serialized model with the last one and skips st() while it
 * is unchanged and a state was already sent. It calls VelreRelApp.push only when the state JSON
 * differs. Speakers with use===false are dropped. Dims fall back to 4.278 × 1.795 when the car is
 * missing or has id 'ford'.
 */
const val BRIDGE_JS = "(function(){" +
    "if(window.__csb)return;window.__csb=1;window.__csbLast='';\n" +
    // задержки каналов для точки слушателя (x,y,z); listener/lmode потом восстанавливаются
    "window.__csHead=function(x,y,z){try{var M=window.MYF;if(!M||!M.m||!window.__T200)return null;" +
    "var m=M.m,e=m.listener,lm=m.lmode,r;try{" +
    "m.listener=Object.assign({},e||{},{x:x,y:y,z:z,preset:'custom'});m.lmode=null;r=window.__T200.computeAll()" +
    "}finally{m.listener=e;m.lmode=lm}" +
    "var d={};for(var k in r.out)d[k]=r.out[k].ms;return JSON.stringify(d)}catch(err){return null}};\n" +
    // то же при временном переносе динамиков mv[{id,x,z}]; их координаты потом возвращаются
    "window.__csCalc=function(x,y,z,mv){try{var M=window.MYF;if(!M||!M.m||!window.__T200)return null;" +
    "var m=M.m,e=m.listener,lm=m.lmode,sv=[],r;try{" +
    "(mv||[]).forEach(function(q){var s=(m.speakers||[]).filter(function(t){return t.id===q.id})[0];if(s){sv.push([s,s.x,s.z]);s.x=q.x;s.z=q.z}});" +
    "m.listener=Object.assign({},e||{},{x:x,y:y,z:z,preset:'custom'});m.lmode=null;r=window.__T200.computeAll()" +
    "}finally{m.listener=e;m.lmode=lm;sv.forEach(function(a){a[0].x=a[1];a[0].z=a[2]})}" +
    "var d={};for(var k in r.out)d[k]=r.out[k].ms;return JSON.stringify(d)}catch(err){return null}};\n" +
    "function st(){try{var M=window.MYF;if(!M||!M.m)return null;var p=M.me()||{},o={};\n" +
    "var d={};try{var r=window.__T200&&window.__T200.computeAll&&window.__T200.computeAll();" +
    "if(r&&r.out)for(var k in r.out)d[k]=r.out[k].ms}catch(e){}\n" +
    // 1) эквалайзер + АЧХ fn.huDb на 31 частоте
    "o.eq={f:M.ce(),g:p.g?Array.prototype.slice.call(p.g):[],bg:p.bg||0,name:p.name||''};" +
    "try{var F=window.__T200&&window.__T200.fn;if(F&&F.huDb){o.eq.hu=[20,25,31.5,40,50,63,80,100,125,160,200,250,315,400,500,630,800,1000,1250,1600,2000,2500,3150,4000,5000,6300,8000,10000,12500,16000,20000].map(function(f){return +F.huDb(f).toFixed(2)})}}catch(e){}" +
    // 2) стили/компрессор/лимитер
    "try{o.styles=M.styles().map(function(x){return{k:x.k,name:x.name,g:x.g,comp:x.comp}});o.style=M.m.eq.preset||''}catch(e){}" +
    "o.comp=p.comp||null;o.lim=p.lim||null;\n" +
    // 3) pv, задержки, тримы, фильтры, динамики, слушатель, темп, размеры и машина
    "o.pv=(M.m.eq&&M.m.eq.pv)||[];" +
    "o.pvName=(M.m.eq&&M.m.eq.pvName)||'';" +
    "o.delays=d;o.trim=M.m.trim||{};o.flt=M.m.flt||{};o.my=M.m.my||{};" +
    "o.spk=(M.m.speakers||[]).filter(function(s){return s.use!==false}).map(function(s){return{ch:s.ch,type:s.type,size:s.size,x:s.x,y:s.y,z:s.z,id:s.id,coax:!!s.coax}});" +
    "o.lis=M.m.listener||null;o.temp=M.m.temp;o.dims=M.m.car&&M.m.car.id!=='ford'?{L:M.m.car.L,W:M.m.car.W}:{L:4.278,W:1.795};o.car=M.m.car&&(M.m.car.name||M.m.car.id)||'';" +
    // 4) CSCH: текущий пресет и список пресетов
    "try{if(window.CSCH){o.chp=CSCH.get();o.chpList=CSCH.presets()}}catch(e){}" +
    "return o}catch(e){return null}}\n" +
    // раз в 1.5 с отдаёт состояние в VelreRelApp.push, если оно изменилось
    "var lastM='';setInterval(function(){try{var M=window.MYF;if(!M||!M.m)return;" +
    "var sm=JSON.stringify(M.m);if(sm===lastM&&window.__csbLast)return;lastM=sm;" +
    "var s=st();if(!s)return;var j=JSON.stringify(s);" +
    "if(j!==window.__csbLast){window.__csbLast=j;VelreRelApp.push(j)}}catch(e){}},1500)})();"

// keep playing in background: report the page as always visible and swallow visibility/blur events.
const val KEEP_PLAYING_JS =
    "(function(){try{" +
    "Object.defineProperty(document,'visibilityState',{get:function(){return 'visible'},configurable:true});" +
    "Object.defineProperty(document,'hidden',{get:function(){return false},configurable:true});" +
    "Object.defineProperty(document,'webkitVisibilityState',{get:function(){return 'visible'},configurable:true});\n" +
    "['visibilitychange','webkitvisibilitychange','pagehide','blur'].forEach(function(e){" +
    "window.addEventListener(e,function(ev){ev.stopImmediatePropagation()},true);" +
    "document.addEventListener(e,function(ev){ev.stopImmediatePropagation()},true)})" +
    "}catch(e){}})();"
